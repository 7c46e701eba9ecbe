package com.cytador.geom;

import java.util.List;

/**
 * Builds outline geometry as a mesh of thin boxes, either around the exposed
 * edges of an occupancy grid or as a shell around each quad of a model.
 *
 * <p>Each vertex is written as four floats: x, y, z and a face id.
 * On the grid path the plane axes are {@code u} (grid column, right) and
 * {@code v} (up); grid rows count downward from the top of the span.
 */
public final class Tracer {

    private Tracer() {}

    /** Depth anchors of the item model: front at +ITEM_FRONT, back at -ITEM_BACK. */
    private static final float ITEM_FRONT = 0.53125f;
    private static final float ITEM_BACK  = 0.46875f;

    /** Overlap of an outline strip into the cell edge it borders. */
    static final float Z_PAD = 0.00125f;
    /** Small depth inset. */
    private static final float INSET = 0.00125f;

    /**
     * Cap on the quads shelled by the mesh path. Past this the trace stops
     * adding shells and returns what it gathered. Also the initial vertex
     * capacity of the grid path.
     */
    private static final int MAX_FACES = 512;

    /** Mesh-path degenerate-face guard (cross-product / normalise). */
    private static final float DEGENERATE = 1e-9f;
    /** Mesh-path per-vertex miter clamp: caps how far a corner is pushed out on a sharp bend. */
    private static final float MITER_CAP = 3.0f;

    /** Face ids written as the fourth component of each vertex. */
    private static final int F_FRONT = 0, F_BACK = 1, F_TOP = 2, F_BOTTOM = 3, F_LEFT = 4, F_RIGHT = 5;

    /** Side of the cell edge a grid-path strip lies on. */
    private static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;

    // ---------- generic entry ----------

    /** Traces a grid of unit cells anchored at the origin, with a uniform depth {@code z1..z2}. */
    public static float[] fromOccupancy(boolean[] solid, int w, int h, float z1, float z2,
                                         float thicknessPx) {
        // Spans 1 x 1 from the origin, so each cell is 1/w wide and 1/h tall.
        return fromOccupancy(solid, null, null, w, h, 0, 0, 1f, 1f, z1, z2, thicknessPx);
    }

    /**
     * Traces the exposed edges of a {@code w x h} grid over a {@code spanX x spanY} model-space rect
     * anchored at ({@code x0},{@code y0}), one cell = {@code spanX/w x spanY/h}. {@code z1}/{@code z2}
     * are the default depth. {@code wMin}/{@code wMax} give a per-cell depth range and may be
     * {@code null}, in which case the default depth is used everywhere.
     */
    public static float[] fromOccupancy(boolean[] solid, float[] wMin, float[] wMax,
                                         int w, int h, float x0, float y0,
                                         float spanX, float spanY, float z1, float z2,
                                         float thicknessPx) {
        if (solid == null || w <= 0 || h <= 0 || solid.length < w * h) return null;
        // Written negated so NaN spans are rejected too.
        if (!(spanX > 1e-5f && spanY > 1e-5f)) return null;

        float ux = spanX / w;
        float uy = spanY / h;
        // Thickness is in sixteenths of a model unit: 1 px gives t = 0.0625.
        float t = thicknessPx / 16f; // thickness, model units

        // Capacity is in floats: 512 floats hold 32 quads before the first growth.
        Verts out = new Verts(MAX_FACES);
        for (int grow = 0; grow < h; grow++) {
            runRow(out, solid, wMin, wMax, w, h, grow, true, x0, y0, ux, uy, t, z1, z2);
            runRow(out, solid, wMin, wMax, w, h, grow, false, x0, y0, ux, uy, t, z1, z2);
        }
        for (int gcol = 0; gcol < w; gcol++) {
            runCol(out, solid, wMin, wMax, w, h, gcol, true, x0, y0, ux, uy, t, z1, z2);
            runCol(out, solid, wMin, wMax, w, h, gcol, false, x0, y0, ux, uy, t, z1, z2);
        }
        return out.toArray();
    }

    /**
     * Reorders the axes of every vertex in place. {@code flatAxis} 2 leaves the vertices as they are,
     * 1 swaps y and z, any other value moves (x, y, z) to (z, x, y).
     */
    public static void permute(float[] verts, int flatAxis) {
        if (verts == null || flatAxis == 2) return;
        // Only whole 4-float vertices are touched; a trailing partial vertex is left alone.
        for (int i = 0; i + 4 <= verts.length; i += 4) {
            float u = verts[i], v = verts[i + 1], zz = verts[i + 2];
            if (flatAxis == 1) {
                verts[i] = u;
                verts[i + 1] = zz;
                verts[i + 2] = v;
            } else {
                verts[i] = zz;
                verts[i + 1] = u;
                verts[i + 2] = v;
            }
        }
    }

    /** Total grid height in model units. */
    private static float spanOf(int h, float uy) {
        return h * uy;
    }

    private static boolean isSolid(boolean[] solid, int w, int h, int x, int y) {
        // Bounds are checked before indexing, so out-of-grid cells read as empty.
        return x >= 0 && y >= 0 && x < w && y < h && solid[y * w + x];
    }

    // ---------- occupancy path ----------

    /** A maximal horizontal run of exposed boundary faces on one row. */
    private static void runRow(Verts out, boolean[] solid, float[] wMin, float[] wMax, int w, int h,
                               int grow, boolean toTop, float x0, float y0, float ux, float uy,
                               float t, float z1, float z2) {
        int ny = toTop ? grow - 1 : grow + 1;
        int start = -1;
        // The pass at x == w reads as not exposed and closes a run that reaches the last column.
        for (int x = 0; x <= w; x++) {
            // Neighbours outside the grid read as empty, so cells on the border always expose that
            // side.
            boolean exposed = x < w && solid[grow * w + x] && !isSolid(solid, w, h, x, ny);
            if (exposed && start < 0) start = x;
            else if (!exposed && start >= 0) {
                // An end whose row neighbour is empty is extended by t so strips meet at outer corners.
                float rawL = x0 + start * ux - (isSolid(solid, w, h, start - 1, grow) ? 0f : t);
                float rawR = x0 + x * ux     + (isSolid(solid, w, h, x,         grow) ? 0f : t);
                // Rows count downward from the top of the span.
                float yTop = y0 + spanOf(h, uy) - grow * uy;
                float yBot = y0 + spanOf(h, uy) - (grow + 1) * uy;
                // Depth: the range of the run's per-cell depths when given, else z1..z2.
                float d1 = z1, d2 = z2;
                // wMax is read whenever wMin is given, so both must be non-null together and at
                // least w*h long.
                if (wMin != null) {
                    float m0 = Float.MAX_VALUE, m1 = -Float.MAX_VALUE;
                    for (int cx = start; cx < x; cx++) {
                        int ci = grow * w + cx;
                        if (!solid[ci]) continue;
                        if (wMin[ci] < m0) m0 = wMin[ci];
                        if (wMax[ci] > m1) m1 = wMax[ci];
                    }
                    // Falls back to z1..z2 when no cell updated the range.
                    if (m0 <= m1) { d1 = m0; d2 = m1; }
                }
                // Each strip reaches Z_PAD into the cell edge and t out from it.
                if (toTop) strip(out, rawL, yTop - Z_PAD, rawR, yTop + t, d1, d2, UP);
                else       strip(out, rawL, yBot - t,     rawR, yBot + Z_PAD, d1, d2, DOWN);
                start = -1;
            }
        }
    }

    /** A maximal vertical run of exposed boundary faces on one column. */
    private static void runCol(Verts out, boolean[] solid, float[] wMin, float[] wMax, int w, int h,
                               int gcol, boolean toLeft, float x0, float y0, float ux, float uy,
                               float t, float z1, float z2) {
        int nx = toLeft ? gcol - 1 : gcol + 1;
        int start = -1;
        for (int y = 0; y <= h; y++) {
            boolean exposed = y < h && solid[y * w + gcol] && !isSolid(solid, w, h, nx, y);
            if (exposed && start < 0) start = y;
            else if (!exposed && start >= 0) {
                // An end whose column neighbour is empty is extended by t so strips meet at outer corners.
                float yTop = y0 + spanOf(h, uy) - start * uy + (isSolid(solid, w, h, gcol, start - 1) ? 0f : t);
                float yBot = y0 + spanOf(h, uy) - y * uy     - (isSolid(solid, w, h, gcol, y        ) ? 0f : t);
                float xl   = x0 + gcol * ux;
                float xr   = x0 + (gcol + 1) * ux;
                float d1 = z1, d2 = z2;
                if (wMin != null) {
                    float m0 = Float.MAX_VALUE, m1 = -Float.MAX_VALUE;
                    for (int cy = start; cy < y; cy++) {
                        int ci = cy * w + gcol;
                        if (!solid[ci]) continue;
                        if (wMin[ci] < m0) m0 = wMin[ci];
                        if (wMax[ci] > m1) m1 = wMax[ci];
                    }
                    if (m0 <= m1) { d1 = m0; d2 = m1; }
                }
                // Left and right strips overlap the cell edge by Z_PAD, matching the row strips.
                if (toLeft) strip(out, xl - t,     yBot, xl + Z_PAD, yTop, d1, d2, LEFT);
                else        strip(out, xr - Z_PAD, yBot, xr + t,     yTop, d1, d2, RIGHT);
                start = -1;
            }
        }
    }

    /**
     * A box over (xs,ys)..(xe,ye) at depth (zs,ze). The side panel facing back onto the cell edge
     * the strip borders (opposite to {@code dir}) is left out.
     */
    private static void strip(Verts out, float xs, float ys, float xe, float ye, float zs, float ze, int dir) {
        flat(out, xs, ys, xe, ye, zs, ze);
        // A strip is open on the side against the cell edge: an UP strip has no bottom panel, a
        // LEFT strip no right panel.
        if (dir != DOWN) out.addQuad(F_TOP, xs, ye, zs, xs, ye, ze, xe, ye, ze, xe, ye, zs);
        if (dir != UP) out.addQuad(F_BOTTOM, xs, ys, zs, xe, ys, zs, xe, ys, ze, xs, ys, ze);
        if (dir != RIGHT) out.addQuad(F_LEFT, xs, ys, zs, xs, ys, ze, xs, ye, ze, xs, ye, zs);
        if (dir != LEFT) out.addQuad(F_RIGHT, xe, ys, zs, xe, ye, zs, xe, ye, ze, xe, ys, ze);
    }

    /** Front face at {@code zN} and back face at {@code z0} of a box. */
    private static void flat(Verts out, float xs, float ys, float xe, float ye, float z0, float zN) {
        // Front and back wind in opposite orders, so each faces away from the other.
        out.addQuad(F_FRONT, xs, ys, zN, xe, ys, zN, xe, ye, zN, xs, ye, zN);
        out.addQuad(F_BACK, xs, ys, z0, xs, ye, z0, xe, ye, z0, xe, ys, z0);
    }

    // ---------- mesh path ----------

    /**
     * Per-quad shells: each quad is pushed outward at its corners, extruded along its normal
     * by the thickness on both sides and joined around the perimeter with side quads.
     * Returns {@code null} when nothing was produced.
     */
    public static float[] fromModel(List<Occupancy.Quad> quads, float thicknessPx) {
        if (quads == null || quads.isEmpty()) return null;
        float t = thicknessPx / 16f;
        if (t <= 0f) return null;
        // At least 1024 floats; ensure grows the buffer if the shells need more.
        Verts out = new Verts(Math.max(1024, Math.min(quads.size(), MAX_FACES) * 16 * 6));
        int applied = 0;
        for (Occupancy.Quad q : quads) {
            // Only shells actually added count toward the cap, so null, short or degenerate quads
            // do not use it up.
            if (applied >= MAX_FACES) break;
            float[] p = q == null ? null : q.p();
            // p holds the four x values, then the four y values, then the four z values.
            if (p == null || p.length < 12) continue;
            if (shell(out, p, t)) applied++;
        }
        float[] r = out.toArray();
        // Every quad skipped or degenerate gives null, never an empty array.
        return r.length == 0 ? null : r;
    }

    /** Miter-joined shell of a quad; returns false for a degenerate quad, which adds nothing. */
    private static boolean shell(Verts out, float[] p, float t) {
        float[] cx = {p[0], p[1], p[2], p[3]};
        float[] cy = {p[4], p[5], p[6], p[7]};
        float[] cz = {p[8], p[9], p[10], p[11]};
        // The normal is the cross product of the diagonals 0→2 and 1→3, so a non-planar quad still
        // gets one normal; its sign follows the corner winding.
        float d1x = cx[2] - cx[0], d1y = cy[2] - cy[0], d1z = cz[2] - cz[0];
        float d2x = cx[3] - cx[1], d2y = cy[3] - cy[1], d2z = cz[3] - cz[1];
        float nx = d1y * d2z - d1z * d2y;
        float ny = d1z * d2x - d1x * d2z;
        float nz = d1x * d2y - d1y * d2x;
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl < DEGENERATE) return false; // degenerate face
        nx /= nl; ny /= nl; nz /= nl;
        float[] ox = new float[4], oy = new float[4], oz = new float[4];
        for (int i = 0; i < 4; i++) {
            // The mask wraps indices mod 4: for i = 0, prev is 3 and next is 1.
            int prev = (i + 3) & 3, next = (i + 1) & 3;
            float ax = cx[i] - cx[prev], ay = cy[i] - cy[prev], az = cz[i] - cz[prev];
            float bx = cx[i] - cx[next], by = cy[i] - cy[next], bz = cz[i] - cz[next];
            float al = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            float bl = (float) Math.sqrt(bx * bx + by * by + bz * bz);
            if (al < DEGENERATE || bl < DEGENERATE) return false;
            ax /= al; ay /= al; az /= al; bx /= bl; by /= bl; bz /= bl;
            // a and b point from each neighbour into this corner, so their sum bisects the corner
            // angle.
            float mx = ax + bx, my = ay + by, mz = az + bz;
            float ml = (float) Math.sqrt(mx * mx + my * my + mz * mz);
            float sx, sy, sz;
            // A zero bisector means the two edges are collinear at this corner; n × a is then used
            // instead, an in-plane perpendicular of length t.
            if (ml < DEGENERATE) {
                sx = ny * az - nz * ay;
                sy = nz * ax - nx * az;
                sz = nx * ay - ny * ax;
                float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
                if (sl < DEGENERATE) return false;
                sx /= sl; sy /= sl; sz /= sl; sx *= t; sy *= t; sz *= t;
            } else {
                mx /= ml; my /= ml; mz /= ml;
                float gx = my * az - mz * ay, gy = mz * ax - mx * az, gz = mx * ay - my * ax;
                // |m × a| is the sine of half the corner angle, so scaling by 1/sinHalf keeps both
                // edges offset by exactly t. At a right angle sinHalf is 0.707 and scale is 1.414.
                // MITER_CAP 3 applies once sinHalf drops below 1/3, at corners sharper than about
                // 39 degrees.
                float sinHalf = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
                float scale = sinHalf < DEGENERATE ? MITER_CAP : Math.min(1f / sinHalf, MITER_CAP);
                sx = mx * t * scale; sy = my * t * scale; sz = mz * t * scale;
            }
            ox[i] = cx[i] + sx;
            oy[i] = cy[i] + sy;
            oz[i] = cz[i] + sz;
        }
        // Outer rings are the pushed-out corners ±f along the normal, inner rings the original
        // corners ±f; the rims join inner to outer and the sides join the two outer rings.
        float fx = nx * t, fy = ny * t, fz = nz * t;
        float[] ax4 = new float[4], ay4 = new float[4], az4 = new float[4];
        float[] bx4 = new float[4], by4 = new float[4], bz4 = new float[4];
        for (int i = 0; i < 4; i++) {
            ax4[i] = ox[i] + fx; ay4[i] = oy[i] + fy; az4[i] = oz[i] + fz;
            bx4[i] = ox[i] - fx; by4[i] = oy[i] - fy; bz4[i] = oz[i] - fz;
        }
        float[] ix4 = new float[4], iy4 = new float[4], iz4 = new float[4];
        float[] jx4 = new float[4], jy4 = new float[4], jz4 = new float[4];
        for (int i = 0; i < 4; i++) {
            ix4[i] = cx[i] + fx; iy4[i] = cy[i] + fy; iz4[i] = cz[i] + fz;
            jx4[i] = cx[i] - fx; jy4[i] = cy[i] - fy; jz4[i] = cz[i] - fz;
        }
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) & 3;
            out.addQuad(F_FRONT, ix4[i], iy4[i], iz4[i], ax4[i], ay4[i], az4[i], ax4[j], ay4[j], az4[j], ix4[j], iy4[j], iz4[j]);
            out.addQuad(F_BACK, jx4[i], jy4[i], jz4[i], jx4[j], jy4[j], jz4[j], bx4[j], by4[j], bz4[j], bx4[i], by4[i], bz4[i]);
            // Side quads reuse ids 2..5 by edge index, not by which way the edge faces.
            out.addQuad(2 + i, ax4[i], ay4[i], az4[i], bx4[i], by4[i], bz4[i], bx4[j], by4[j], bz4[j], ax4[j], ay4[j], az4[j]);
        }
        return true;
    }

    /** Growable vertex accumulator with no boxing. */
    private static final class Verts {
        private float[] data;
        private int size;

        Verts(int capacity) { this.data = new float[capacity]; }

        /** One quad as four vertices, each tagged with the face id. */
        void addQuad(int face, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz) {
            ensure(16);
            // Face ids 0..5 convert to float exactly.
            float f = face;
            data[size]     = ax; data[size + 1]  = ay; data[size + 2]  = az; data[size + 3]  = f;
            data[size + 4] = bx; data[size + 5]  = by; data[size + 6]  = bz; data[size + 7]  = f;
            data[size + 8] = cx; data[size + 9]  = cy; data[size + 10] = cz; data[size + 11] = f;
            data[size + 12] = dx; data[size + 13] = dy; data[size + 14] = dz; data[size + 15] = f;
            size += 16;
        }

        private void ensure(int extra) {
            if (size + extra > data.length) {
                // Doubling keeps repeated addQuad calls amortised constant time.
                float[] nd = new float[Math.max(data.length * 2, size + extra)];
                System.arraycopy(data, 0, nd, 0, size);
                data = nd;
            }
        }

        /**
         * Trims to the written length in a new array, so later writes to the buffer do not reach
         * it.
         */
        float[] toArray() {
            float[] r = new float[size];
            System.arraycopy(data, 0, r, 0, size);
            return r;
        }
    }
}
