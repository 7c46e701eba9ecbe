/*
 * Buffers vertices that arrive through position and texture calls, and passes triangle lists,
 * strips and fans to the wrapped consumer as quads in which each triangle's last vertex is
 * repeated. A position call opens a vertex and a texture call commits it through close. Close
 * fills a three-slot window and emits once a whole triangle is held. A new position also commits
 * any vertex still open, so a vertex sent without texture gets zero texture coordinates. Calls
 * from one drawing sequence must reach one instance in order, because the window, the fan centre
 * and the winding flag persist between calls.
 */
package com.cytador.client;

import net.minecraft.class_293;
import net.minecraft.class_4588;

/**
 * Converts triangle, triangle-strip and triangle-fan vertices into quads for the wrapped consumer.
 * Only position and texture are kept; colour, overlay, light and normal are written as fixed values.
 */
public final class FormatAdapter implements class_4588 {
    /**
     * Receives every generated vertex, with its methods called in position, colour, texture,
     * overlay, light, normal order.
     */
    private final class_4588 out;
    /**
     * Primitive mode fixed at construction; it decides how close groups the held vertices.
     */
    private final class_293.class_5596 mode;

    /**
     * True between a position call and its commit; the o fields hold that vertex meanwhile.
     */
    private boolean open = false;
    private float ox, oy, oz, ou, ov;
    /**
     * Sliding window of up to three committed vertices, with held counting the filled slots.
     */
    private final float[] wx = new float[3];
    private final float[] wy = new float[3];
    private final float[] wz = new float[3];
    private final float[] wu = new float[3];
    private final float[] wv = new float[3];
    private int held = 0;
    /**
     * Fan centre, taken from the first committed vertex while fanSet is still false.
     */
    private float fx, fy, fz, fu, fv;
    private boolean fanSet = false;
    /**
     * Toggles on every strip triangle, so every second one is emitted as 1,0,2 to keep the same
     * facing.
     */
    private boolean flip = false;

    public FormatAdapter(class_4588 out, class_293.class_5596 mode) { this.out = out; this.mode = mode; }

    /**
     * True for exactly the three modes that close handles.
     */
    public static boolean supports(class_293.class_5596 m) {
        return m == class_293.class_5596.field_27379
                || m == class_293.class_5596.field_27380
                || m == class_293.class_5596.field_27381;
    }

    @Override public class_4588 method_22912(float x, float y, float z) { close(); ox = x; oy = y; oz = z; ou = 0; ov = 0; open = true; return this; }
    /**
     * A texture call with no open vertex is ignored.
     */
    @Override public class_4588 method_22913(float u, float v) { if (open) { ou = u; ov = v; close(); } return this; }

    @Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }
    @Override public class_4588 method_60796(int u, int v) { return this; }
    @Override public class_4588 method_22921(int u, int v) { return this; }
    @Override public class_4588 method_22914(float x, float y, float z) { return this; }

    // Commits the pending vertex and emits a quad once enough vertices for a triangle are held.
    private void close() {
        if (!open) return;
        open = false;
        // The first vertex of a fan is the shared centre of all its triangles.
        if (mode == class_293.class_5596.field_27381 && !fanSet) { fx = ox; fy = oy; fz = oz; fu = ou; fv = ov; fanSet = true; return; }

        if (held < 3) { wx[held]=ox; wy[held]=oy; wz[held]=oz; wu[held]=ou; wv[held]=ov; held++; }
        else { slide(); wx[2]=ox; wy[2]=oy; wz[2]=oz; wu[2]=ou; wv[2]=ov; held = 3; }

        switch (mode) {
            case field_27379:
                if (held == 3) { emit(0,1,2); held = 0; }
                break;
            case field_27380:
                // Example: the strip A,B,C,D emits A,B,C, slides to B,C, and then D gives C,B,D.
                if (held == 3) { if (flip) emit(1,0,2); else emit(0,1,2); flip = !flip; slide(); held = 2; }
                break;
            case field_27381:
                // Example: the fan O,A,B,D writes O,A,B,B and keeps B in slot 0, then D writes
                // O,B,D,D.
                if (held == 2) {
                    write(fx, fy, fz, fu, fv);
                    write(wx[0], wy[0], wz[0], wu[0], wv[0]);
                    write(wx[1], wy[1], wz[1], wu[1], wv[1]);
                    write(wx[1], wy[1], wz[1], wu[1], wv[1]);
                    wx[0]=wx[1]; wy[0]=wy[1]; wz[0]=wz[1]; wu[0]=wu[1]; wv[0]=wv[1];
                    held = 1;
                }
                break;
            // For any other mode nothing is written and the held vertices are dropped.
            default:
                held = 0;
        }
    }

    // Writes a triangle as a degenerate quad by repeating its last vertex.
    private void emit(int a, int b, int c) {
        write(wx[a], wy[a], wz[a], wu[a], wv[a]);
        write(wx[b], wy[b], wz[b], wu[b], wv[b]);
        write(wx[c], wy[c], wz[c], wu[c], wv[c]);
        write(wx[c], wy[c], wz[c], wu[c], wv[c]);
    }

    private void slide() {
        wx[0]=wx[1]; wy[0]=wy[1]; wz[0]=wz[1]; wu[0]=wu[1]; wv[0]=wv[1];
        wx[1]=wx[2]; wy[1]=wy[2]; wz[1]=wz[2]; wu[1]=wu[2]; wv[1]=wv[2];
    }

    private void write(float x, float y, float z, float u, float v) {
        out.method_22912(x, y, z).method_1336(255,255,255,255).method_22913(u, v)
                .method_60796(0,10).method_22921(240,240).method_22914(0,1,0);
    }
}
