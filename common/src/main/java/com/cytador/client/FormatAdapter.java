/*
 * Turns a vertex stream in triangle, strip or fan order into groups of four output vertices,
 * dropping the incoming color, normal and lightmap and writing fixed white color, no overlay,
 * lightmap 240,240 and an up normal instead. Each vertex is opened by addVertex and finished by
 * setUv or by the next addVertex. close() then feeds it into a three-slot window whose handling
 * depends on the topology. Every triangle is written as four vertices with the third corner
 * repeated. The last vertex stays pending until setUv or another addVertex closes it.
 */
package com.cytador.client;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ARGB;

public final class FormatAdapter implements VertexConsumer {
    private final VertexConsumer out;
    private final PrimitiveTopology mode;

    private boolean open = false;
    private float ox, oy, oz, ou, ov;

    private final float[] wx = new float[3], wy = new float[3], wz = new float[3];
    private final float[] wu = new float[3], wv = new float[3];
    /**
     * Number of filled window slots, from 0 to 3.
     */
    private int held = 0;

    /**
     * Fan centre, taken from the first vertex closed in fan mode and kept for the adapter's whole
     * life.
     */
    private float fx, fy, fz, fu, fv;
    private boolean fanSet = false;
    /**
     * Alternates the winding of successive strip triangles.
     */
    private boolean flip = false;

    public FormatAdapter(VertexConsumer out, PrimitiveTopology mode) {
        this.out = out;
        this.mode = mode;
    }

    /**
     * Only these three topologies get triangle handling in close(); any other mode reaches the
     * default branch, which emits nothing.
     */
    public static boolean supports(PrimitiveTopology mode) {
        return mode == PrimitiveTopology.TRIANGLES
                || mode == PrimitiveTopology.TRIANGLE_STRIP
                || mode == PrimitiveTopology.TRIANGLE_FAN;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Closing first commits the previous vertex if it never got setUv, with its UV left at
        // 0,0.
        close();
        ox = x;
        oy = y;
        oz = z;
        ou = 0f;
        ov = 0f;
        open = true;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        // A setUv with no open vertex is ignored; otherwise it completes the vertex at once, so a
        // second setUv before the next addVertex changes nothing.
        if (open) {
            ou = u;
            ov = v;
            close();
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    private void close() {
        if (!open) {
            return;
        }
        open = false;

        // In fan mode the first vertex becomes the centre and does not enter the window.
        if (mode == PrimitiveTopology.TRIANGLE_FAN && !fanSet) {
            fx = ox;
            fy = oy;
            fz = oz;
            fu = ou;
            fv = ov;
            fanSet = true;
            return;
        }

        if (held < 3) {
            wx[held] = ox;
            wy[held] = oy;
            wz[held] = oz;
            wu[held] = ou;
            wv[held] = ov;
            held++;
        } else {
            slide();
            wx[2] = ox;
            wy[2] = oy;
            wz[2] = oz;
            wu[2] = ou;
            wv[2] = ov;
            held = 3;
        }

        switch (mode) {
            case TRIANGLES -> {
                if (held == 3) {
                    emit(0, 1, 2);
                    held = 0;
                }
            }
            case TRIANGLE_STRIP -> {
                if (held == 3) {
                    // Strip trace for A, B, C, D: the window A,B,C emits A,B,C and slides to B,C;
                    // D gives B,C,D, which emits C,B,D because flip is now true, keeping the
                    // winding consistent.
                    if (flip) emit(1, 0, 2); else emit(0, 1, 2);
                    flip = !flip;
                    slide();
                    held = 2;
                }
            }
            case TRIANGLE_FAN -> {
                // Fan trace with centre F and vertices A, B, C: A,B emits F,A,B,B; B stays in slot
                // 0, so C then emits F,B,C,C.
                if (held == 2) {
                    write(fx, fy, fz, fu, fv);
                    write(wx[0], wy[0], wz[0], wu[0], wv[0]);
                    write(wx[1], wy[1], wz[1], wu[1], wv[1]);
                    write(wx[1], wy[1], wz[1], wu[1], wv[1]);
                    wx[0] = wx[1];
                    wy[0] = wy[1];
                    wz[0] = wz[1];
                    wu[0] = wu[1];
                    wv[0] = wv[1];
                    held = 1;
                }
            }
            default -> {
                held = 0;
            }
        }
    }

    /**
     * The third vertex is written twice to pad each triangle to four vertices.
     */
    private void emit(int a, int b, int c) {
        write(wx[a], wy[a], wz[a], wu[a], wv[a]);
        write(wx[b], wy[b], wz[b], wu[b], wv[b]);
        write(wx[c], wy[c], wz[c], wu[c], wv[c]);
        write(wx[c], wy[c], wz[c], wu[c], wv[c]);
    }

    /**
     * Shifts slots 1 and 2 down and drops slot 0; slot 2 keeps its old value until the caller
     * overwrites it.
     */
    private void slide() {
        wx[0] = wx[1];
        wy[0] = wy[1];
        wz[0] = wz[1];
        wu[0] = wu[1];
        wv[0] = wv[1];
        wx[1] = wx[2];
        wy[1] = wy[2];
        wz[1] = wz[2];
        wu[1] = wu[2];
        wv[1] = wv[2];
    }

    private void write(float x, float y, float z, float u, float v) {
        out.addVertex(x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setUv2(240, 240)
                .setNormal(0f, 1f, 0f);
    }


    /**
     * Line width is the one setting passed straight to the wrapped consumer.
     */
    @Override
    public VertexConsumer setLineWidth(float width) {
        return out.setLineWidth(width);
    }


    @Override
    public VertexConsumer setColor(int argb) {
        return setColor(
                ARGB.red(argb),
                ARGB.green(argb),
                ARGB.blue(argb),
                ARGB.alpha(argb));
    }
}
