package com.cytador.client.contour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_5819;
import net.minecraft.class_777;

/**
 * Turns a baked model into a small occupancy grid, so the contour pass can
 * flood-fill both the silhouette and any interior holes with no per-type code.
 *
 * <p>The grid is built in a 2D parametrisation of the volume's silhouette plane:
 * the two largest axes of the model's bounding box are the grid axes {@code (u, v)},
 * and the flattest axis is the collapsed axis {@code w}. Every baked quad is
 * rasterised (barycentric) into the cells it covers, recording the {@code w}
 * thickness interval there.
 */
public final class ModelOccupancy {

    /** Grid resolution along the shorter grid axis (cells). The other axis scales to keep cells square. */
    public static final int GRID = 32;

    /** Hard ceiling on total cells, so a degenerate huge bbox can't blow memory. */
    private static final int MAX_CELLS = 8192;

    private ModelOccupancy() {}

    /**
     * Occupancy grid in plane-parametrised space.
     *
     * @param solid  {@code solid[y * w + x]} true where any quad covers the cell
     * @param wMin   per-cell min of the collapsed axis over covering quads
     * @param wMax   per-cell max of the collapsed axis over covering quads
     * @param w      grid width (cells)
     * @param h      grid height (cells)
     * @param x0     u origin of the plane mapped onto the grid
     * @param y0     v origin of the plane mapped onto the grid
     * @param spanX  u extent mapped onto the grid
     * @param spanY  v extent mapped onto the grid
     * @param z1     lower collapsed-axis (w) bound of the whole volume
     * @param z2     upper collapsed-axis (w) bound of the whole volume
     * @param flatAxis index of the collapsed axis (0=X, 1=Y, 2=Z)
     */
    public record Result(
            boolean[] solid,
            float[] wMin, float[] wMax,
            int w, int h,
            float x0, float y0,
            float spanX, float spanY,
            float z1, float z2,
            int flatAxis) {}

    /** A baked quad's four corners: 20 floats [x0..x3, y0..y3, z0..z3, u0..u3, v0..v3], plus its texture. */
    public record Quad(float[] p, class_2960 tex) {}

    /** Z bounds of the vanilla generated item plate (7.5/16 and 8.5/16) and the tolerance used against them. */
    private static final float PLATE_Z0 = 7.5f / 16f, PLATE_Z1 = 8.5f / 16f, PLATE_EPS = 1e-3f;
    /** Identity-keyed cache of plate checks per baked model. */
    private static final Map<class_1087, Boolean> PLATE_CACHE = new IdentityHashMap<>();

    /**
     * True when all of the model's geometry lies within the unit box in x and y and
     * within the generated item plate in z, each with {@link #PLATE_EPS} tolerance.
     */
    public static boolean isGeneratedPlate(class_1087 model) {
        if (model == null) return true; // no model: treat as a flat plate
        Boolean hit = PLATE_CACHE.get(model);
        if (hit != null) return hit;
        boolean r = measurePlate(model);
        PLATE_CACHE.put(model, r);
        return r;
    }

    private static boolean measurePlate(class_1087 model) {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE,
            minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        boolean any = false;
        // Starting at -1 reads the unculled quads (null direction) first, then the quads culled
        // against each face direction.
        for (int d = -1; d < class_2350.values().length; d++) {
            class_2350 dir = d < 0 ? null : class_2350.values()[d];
            List<class_777> list;
            // A model that throws for one direction loses only that direction's quads; the others
            // are still measured.
            try { list = model.method_4707(null, dir, RNG); } catch (Throwable ignored) { continue; }
            for (class_777 q : list) {
                int[] v = q.method_3357();
                // Each vertex is STRIDE ints, so anything shorter than four full vertices is not a
                // readable quad and is skipped.
                if (v.length < 4 * STRIDE) continue;
                for (int i = 0; i < 4; i++) {
                    int o = i * STRIDE;
                    float x = Float.intBitsToFloat(v[o]), y = Float.intBitsToFloat(v[o + 1]),
                            z = Float.intBitsToFloat(v[o + 2]);
                    if (x < minX) minX = x; if (x > maxX) maxX = x;
                    if (y < minY) minY = y; if (y > maxY) maxY = y;
                    if (z < minZ) minZ = z; if (z > maxZ) maxZ = z;
                    any = true;
                }
            }
        }
        // A model that yields no quads at all is treated like a flat plate, matching the null
        // case.
        if (!any) return true;
        return minX >= -PLATE_EPS && maxX <= 1f + PLATE_EPS
                && minY >= -PLATE_EPS && maxY <= 1f + PLATE_EPS
                && minZ >= PLATE_Z0 - PLATE_EPS && maxZ <= PLATE_Z1 + PLATE_EPS;
    }

    /** Fixed-seed random source for quad lookups. */
    private static final class_5819 RNG = class_5819.method_43049(42L);

    /**
     * Collects every quad of {@code model} (face-culled and unculled), with uvs made
     * sprite-local, and builds the occupancy grid from them. Returns null for a null,
     * degenerate or empty model.
     */
    public static Result of(class_1087 model) {
        if (model == null) return null;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE,
            minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        List<Quad> quads = new ArrayList<>();
        for (int d = -1; d < class_2350.values().length; d++) {
            class_2350 dir = d < 0 ? null : class_2350.values()[d];
            List<class_777> list;
            try {
                list = model.method_4707(null, dir, RNG);
            } catch (Throwable ignored) { continue; }
            for (class_777 q : list) {
                int[] v = q.method_3357();
                if (v.length < 4 * STRIDE) continue;
                // Layout matches Quad: x at 0..3, y at 4..7, z at 8..11, u at 12..15, v at 16..19.
                float[] xy = new float[20];
                for (int i = 0; i < 4; i++) {
                    int o = i * STRIDE;
                    float x = Float.intBitsToFloat(v[o]), y = Float.intBitsToFloat(v[o + 1]),
                            z = Float.intBitsToFloat(v[o + 2]);
                    xy[i] = x; xy[4 + i] = y; xy[8 + i] = z;
                    // Ints 4 and 5 of each vertex hold the atlas uv; spriteLocal rewrites these
                    // slots in place.
                    xy[12 + i] = Float.intBitsToFloat(v[o + 4]);
                    xy[16 + i] = Float.intBitsToFloat(v[o + 5]);
                    if (x < minX) minX = x; if (x > maxX) maxX = x;
                    if (y < minY) minY = y; if (y > maxY) maxY = y;
                    if (z < minZ) minZ = z; if (z > maxZ) maxZ = z;
                }
                // spriteLocal must run before the Quad is built because it mutates xy. When it
                // returns null the uvs may stay atlas-space, but the null texture yields no mask,
                // so those uvs are never sampled.
                quads.add(new Quad(xy, spriteLocal(q, xy)));
            }
        }
        return fromQuads(quads);
    }

    /**
     * Shared build path: rasterises {@code quads} into grid space. The bbox, the
     * largest-axis plane, the coverage mask and the w-slab bound are all derived from
     * the same quad list, so they stay mutually consistent. Returns null when the list
     * is empty, degenerate or covers no cell.
     */
    public static Result fromQuads(List<Quad> quads) {
        if (quads == null || quads.isEmpty()) return null;

        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE,
            minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (Quad quad : quads) {
            float[] q = quad.p();
            for (int i = 0; i < 4; i++) {
                float x = q[i], y = q[4 + i], z = q[8 + i];
                if (x < minX) minX = x; if (x > maxX) maxX = x;
                if (y < minY) minY = y; if (y > maxY) maxY = y;
                if (z < minZ) minZ = z; if (z > maxZ) maxZ = z;
            }
        }
        float eX = maxX - minX, eY = maxY - minY, eZ = maxZ - minZ;
        // The flattest axis is the collapsed (w) slab; Y wins ties, then Z.
        int flatAxis = (eY <= eX && eY <= eZ) ? 1 : (eX < eY && eX < eZ) ? 0 : 2;
        // grid axes (u across, v up) follow the non-flat axes in X,Y,Z order
        float gMinU, gMinV, gMinW, spanX, spanY, spanW;
        if (flatAxis == 2) { gMinU = minX; gMinV = minY; gMinW = minZ; spanX = eX; spanY = eY; spanW = eZ; }
        else if (flatAxis == 1) { gMinU = minX; gMinV = minZ; gMinW = minY; spanX = eX; spanY = eZ; spanW = eY; }
        else { gMinU = minY; gMinV = minZ; gMinW = minX; spanX = eY; spanY = eZ; spanW = eX; }
        // The negated test also rejects NaN spans. A model flat in two axes cannot map onto the
        // grid.
        if (!(spanX > 1e-5f) || !(spanY > 1e-5f)) return null;

        // grid dims: keep cells square; short axis = GRID cells
        float cell = Math.min(spanX, spanY) / GRID;
        int gw = Math.max(2, Math.round(spanX / cell));
        int gh = Math.max(2, Math.round(spanY / cell));
        // The long product avoids int overflow. For spanX 10 and spanY 0.5 the grid is 640x32 =
        // 20480 cells; shrink = sqrt(2.5) ≈ 1.581 gives 405x20 = 8100. Both axes shrink, so the
        // short axis can drop below GRID.
        if ((long) gw * gh > MAX_CELLS) {
            float shrink = (float) Math.sqrt((double) gw * gh / MAX_CELLS);
            gw = Math.max(2, Math.round(gw / shrink));
            gh = Math.max(2, Math.round(gh / shrink));
        }
        boolean[] solid = new boolean[gw * gh];
        float[] wMin = new float[gw * gh];
        float[] wMax = new float[gw * gh];
        // Sentinels let the first covering quad set both bounds; cells left uncovered keep them.
        Arrays.fill(wMin, Float.MAX_VALUE);
        Arrays.fill(wMax, -Float.MAX_VALUE);

        boolean any = false;
        for (Quad quad : quads) {
            any |= rasterize(solid, wMin, wMax, gw, gh, quad, flatAxis,
                    gMinU, gMinV, spanX, spanY);
        }
        // Quads that were all edge-on or all masked out leave no silhouette.
        if (!any) return null;

        // widen the per-cell and whole-volume w bounds slightly
        float pad = 0.00125f;
        // Only solid cells are padded, so uncovered cells keep their sentinels. The same pad
        // widens z1 and z2.
        for (int i = 0; i < solid.length; i++) if (solid[i]) { wMin[i] -= pad; wMax[i] += pad; }

        return new Result(solid, wMin, wMax, gw, gh, gMinU, gMinV, spanX, spanY,
                gMinW - pad, gMinW + spanW + pad, flatAxis);
    }

    /**
     * Ints per vertex; position is at offsets 0..2 and uv at 4..5.
     */
    private static final int STRIDE = 8;

    /**
     * Rewrites the quad's uvs in {@code xy} into sprite-local 0..1 space and returns the
     * sprite's texture location; null when the sprite can't be resolved.
     */
    private static class_2960 spriteLocal(class_777 q, float[] xy) {
        try {
            class_1058 sprite = q.method_35788();
            if (sprite == null) return null;
            // Atlas bounds of the sprite; uvs are remapped as (u - u0) / du. For u0 0.25, u1 0.5
            // and u 0.3125, this gives 0.25.
            float u0 = sprite.method_4594(), u1 = sprite.method_4577(), v0 = sprite.method_4593(), v1 = sprite.method_4575();
            float du = u1 - u0, dv = v1 - v0;
            // A zero-width sprite would divide by zero; the negated test also catches NaN.
            if (!(Math.abs(du) > 1e-7f) || !(Math.abs(dv) > 1e-7f)) return null;
            for (int i = 0; i < 4; i++) { xy[12 + i] = (xy[12 + i] - u0) / du; xy[16 + i] = (xy[16 + i] - v0) / dv; }
            class_2960 name = sprite.method_45851().method_45816();
            if (name == null) return null;
            // Turns the sprite name into its PNG resource path in the same namespace, the form
            // TextureAlpha reads.
            return class_2960.method_60655(
                    name.method_12836(), "textures/" + name.method_12832() + ".png");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Barycentric-fill one quad (two triangles) into the grid; true if it covered any cell. */
    private static boolean rasterize(boolean[] solid, float[] wMin, float[] wMax, int gw, int gh,
                                     Quad quad, int flatAxis,
                                     float minU, float minV, float spanU, float spanV) {
        float[] q = quad.p();
        // w extent of this quad (constant per axis for axis-aligned quads, but compute anyway)
        float qMin = Float.MAX_VALUE, qMax = -Float.MAX_VALUE;
        float[] xs = new float[4], ys = new float[4];
        for (int i = 0; i < 4; i++) {
            // w is the coordinate on the collapsed axis; the u/v choice below mirrors the axis
            // mapping in fromQuads.
            float wq = flatAxis == 0 ? q[i] : flatAxis == 1 ? q[4 + i] : q[8 + i];
            if (wq < qMin) qMin = wq;
            if (wq > qMax) qMax = wq;
            // grid-normalised u (x..) and v (y..). Flip v so gy increases downward (row 0 = top);
            // u stays left→right.
            float u = flatAxis == 0 ? q[4 + i] : q[i];
            float v = flatAxis == 2 ? q[4 + i] : q[8 + i];
            xs[i] = (u - minU) / spanU;
            ys[i] = 1f - (v - minV) / spanV;
        }
        // the quad's texture drives per-texel coverage when readable; else the whole quad counts
        TextureAlpha.Mask mask = TextureAlpha.of(quad.tex());
        float bbMinU = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
        float bbMaxU = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
        float bbMinV = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
        float bbMaxV = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
        // The clamped cell range covers the quad's grid bbox. Ceil may add a border cell, which
        // the centre test then rejects.
        int x0 = Math.max(0, (int) Math.floor(bbMinU * gw));
        int x1 = Math.min(gw - 1, (int) Math.ceil(bbMaxU * gw));
        int y0 = Math.max(0, (int) Math.floor(bbMinV * gh));
        int y1 = Math.min(gh - 1, (int) Math.ceil(bbMaxV * gh));
        // The quad lies entirely outside the grid.
        if (x0 > x1 || y0 > y1) return false;
        boolean any = false;
        float[] w = new float[3];
        for (int gy = y0; gy <= y1; gy++) {
            // Coverage is sampled at cell centres.
            float py = (gy + 0.5f) / gh;
            for (int gx = x0; gx <= x1; gx++) {
                float px = (gx + 0.5f) / gw;
                // triangle 1: 0,1,2; triangle 2: 0,2,3 (quad corner order)
                int a, b, c;
                // a, b and c are assigned inside the calls so the uv interpolation below uses the
                // corners of whichever triangle matched.
                boolean in = bary(px, py, xs, ys, a = 0, b = 1, c = 2, w);
                if (!in) in = bary(px, py, xs, ys, a = 0, b = 2, c = 3, w);
                if (!in) continue;
                if (mask != null) {
                    // the cell belongs to the quad only when the barycentric-interpolated
                    // uv lands on an opaque texel
                    float tu = w[0] * q[12 + a] + w[1] * q[12 + b] + w[2] * q[12 + c];
                    float tv = w[0] * q[16 + a] + w[1] * q[16 + b] + w[2] * q[16 + c];
                    // Sampled in sprite-local uv. A cell hit by an opaque texel of any quad stays
                    // solid.
                    if (!mask.at(tu, tv)) continue;
                }
                int idx = gy * gw + gx;
                solid[idx] = true;
                // The w interval grows over every quad covering the cell, so it spans front to
                // back.
                if (qMin < wMin[idx]) wMin[idx] = qMin;
                if (qMax > wMax[idx]) wMax[idx] = qMax;
                any = true;
            }
        }
        return any;
    }

    /** Barycentric coverage of (px,py) inside triangle (i0,i1,i2); fills w=(wa,wb,wc). */
    private static boolean bary(float px, float py, float[] xs, float[] ys,
                                int i0, int i1, int i2, float[] w) {
        float x0 = xs[i0], y0 = ys[i0];
        float x1 = xs[i1], y1 = ys[i1];
        float x2 = xs[i2], y2 = ys[i2];
        float det = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
        // Faces edge-on to the plane project to a line and are skipped here. They still widen the
        // bbox.
        if (Math.abs(det) < 1e-7f) return false;
        float wa = ((x1 - px) * (y2 - py) - (x2 - px) * (y1 - py)) / det;
        float wb = ((x2 - px) * (y0 - py) - (x0 - px) * (y2 - py)) / det;
        // The three weights sum to 1.
        float wc = 1f - wa - wb;
        final float eps = -1e-4f; // slightly inclusive edges so abutting quads leave no gap
        if (wa < eps || wb < eps || wc < eps) return false;
        w[0] = wa; w[1] = wb; w[2] = wc;
        return true;
    }
}
