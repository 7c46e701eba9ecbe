/*
 * Builds and caches outline geometry around the opaque shape of an item. A boolean occupancy grid
 * is made from a sprite's alpha, a model or a quad list. It is scanned row by row and column by
 * column, and each run of edge cells becomes a thin box strip whose thickness comes from a pixel
 * count. Results are float arrays of four floats per vertex and four vertices per quad, cached by
 * key identity and dropped when the requested thickness changes or clearCache runs. Model and quad
 * results are permuted onto the model's flat axis, and emit/emitRaw pass the positions to a vertex
 * sink in one colour.
 */
package com.cytador.client.contour;

import com.cytador.CytaDor;
import com.cytador.mixin.SpriteContentsAccessor;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4668;
import net.minecraft.class_7764;

import org.joml.Matrix4f;

public final class ItemContour {
    private ItemContour() {}

    private static final float ITEM_FRONT = 0.53125f;
    private static final float ITEM_BACK  = 0.46875f;
    /**
     * How far each strip reaches back inside the shape: a top strip spans from Z_PAD below the
     * cell edge to t above it.
     */
    static final float Z_PAD = 0.00125f;
    private static final float INSET = 0.00125f;
    /**
     * A pixel counts as solid only when its alpha is strictly greater than this, so alpha 16 is
     * empty.
     */
    private static final int ALPHA_MIN = 16;

    /**
     * Keyed by object identity, so two equal but distinct keys get separate entries; an empty
     * array records a build that gave nothing, so it is not retried.
     */
    private static final Map<class_7764, float[]> CACHE = new IdentityHashMap<>();

    private static final Map<class_1087, float[]> MODEL_CACHE = new IdentityHashMap<>();
    /**
     * NaN differs from every float, so the first get call always clears the caches and records its
     * thickness.
     */
    private static float cachedThickness = Float.NaN;

    public static class_1921 type() { return CONTOUR; }

    /**
     * Also clears the BewlrGeometry and TextureAlpha caches; cachedThickness is kept because
     * cached entries are gone anyway.
     */
    public static void clearCache() {
        CACHE.clear();
        MODEL_CACHE.clear();
        QUAD_CACHE.clear();
        BewlrGeometry.clearCache();
        TextureAlpha.clearCache();
    }

    private static final Map<List<ModelOccupancy.Quad>, float[]> QUAD_CACHE = new IdentityHashMap<>();

    public static float[] get(List<ModelOccupancy.Quad> quads, float thicknessPx) {
        if (quads == null || quads.isEmpty()) return null;
        // Every cached array has the thickness baked into its coordinates, so a new thickness
        // clears all three caches; the other two overloads do the same.
        if (thicknessPx != cachedThickness) {
            CACHE.clear();
            MODEL_CACHE.clear();
            QUAD_CACHE.clear();
            cachedThickness = thicknessPx;
        }
        float[] c = QUAD_CACHE.get(quads);
        // A cached empty array stands for "no contour" and is turned back into null for the
        // caller.
        if (c != null) return c.length == 0 ? null : c;
        float[] out = null;
        ModelOccupancy.Result r = ModelOccupancy.fromQuads(quads);
        if (r != null) {
            out = fromOccupancy(r.solid(), r.wMin(), r.wMax(), r.w(), r.h(), r.x0(), r.y0(), r.spanX(), r.spanY(),
                    r.z1(), r.z2(), thicknessPx);
            // Permutation happens before caching, so cached arrays are already in the model's axis
            // order.
            permute(out, r.flatAxis());
        }
        // The list itself is the identity key, so callers must pass the same list instance to hit
        // the cache.
        QUAD_CACHE.put(quads, out == null ? new float[0] : out);
        return out;
    }

    public static float[] get(class_1058 sprite, float thicknessPx) {
        if (sprite == null) return null;
        class_7764 contents = sprite.method_45851();
        if (contents == null) return null;
        if (thicknessPx != cachedThickness) {
            CACHE.clear();
            MODEL_CACHE.clear();
            QUAD_CACHE.clear();
            cachedThickness = thicknessPx;
        }
        float[] cached = CACHE.get(contents);
        if (cached != null) return cached.length == 0 ? null : cached;
        float[] built;
        // Any failure, including an Error, is logged with the contents' id and cached as empty, so
        // a broken sprite is not rebuilt every frame.
        try {
            built = build(contents, thicknessPx);
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: contour build failed for {}: {}",
                    contents.method_45816(), t.toString());
            built = null;
        }
        CACHE.put(contents, built == null ? new float[0] : built);
        return built;
    }

    public static float[] get(class_1087 model, float thicknessPx) {
        if (model == null) return null;
        if (thicknessPx != cachedThickness) {
            CACHE.clear();
            MODEL_CACHE.clear();
            QUAD_CACHE.clear();
            cachedThickness = thicknessPx;
        }
        float[] cached = MODEL_CACHE.get(model);
        if (cached != null) return cached.length == 0 ? null : cached;
        float[] built = null;
        try {
            ModelOccupancy.Result r = ModelOccupancy.of(model);
            if (r != null) {
                built = fromOccupancy(r.solid(), r.wMin(), r.wMax(), r.w(), r.h(), r.x0(), r.y0(), r.spanX(), r.spanY(),
                        r.z1(), r.z2(), thicknessPx);
                permute(built, r.flatAxis());
            }
        } catch (Throwable t) {
            // Unlike the sprite path, the failure message carries no model id.
            CytaDor.LOGGER.warn("AS-Outline: contour 3D build failed: {}", t.toString());
        }
        MODEL_CACHE.put(model, built == null ? new float[0] : built);
        return built;
    }

    private static float[] build(class_7764 contents, float thicknessPx) {
        // Reads the kept image through the mixin accessor; without that image no contour can be
        // built.
        class_1011 ni = ((SpriteContentsAccessor) contents).cytador$getOriginalImage();
        if (ni == null) return null;
        int w = contents.method_45807();
        int h = contents.method_45815();
        if (w <= 0 || h <= 0) return null;
        // Rows past the image's height stay non-solid, so a sprite taller than its image is
        // outlined only over the rows that exist.
        int hImg = Math.min(h, ni.method_4323());
        boolean[] solid = new boolean[w * h];
        boolean any = false;
        for (int y = 0; y < hImg; y++)
            for (int x = 0; x < w; x++) {
                // The top byte of the packed pixel is taken as alpha and compared against
                // ALPHA_MIN.
                boolean s = (ni.method_4315(x, y) >>> 24 & 0xFF) > ALPHA_MIN;
                solid[y * w + x] = s;
                any |= s;
            }
        if (!any) return null;

        // Uses a unit-square span and a fixed depth slab of 0.4675 to 0.5325, which is 0.5 plus or
        // minus 0.0325.
        return fromOccupancy(solid, w, h, 0.4675f, 0.5325f, thicknessPx);
    }

    public static float[] fromOccupancy(boolean[] solid, int w, int h, float z1, float z2, float thicknessPx) {
        // Maps the grid onto the unit square with no per-cell depth, so every strip uses z1..z2.
        return fromOccupancy(solid, null, null, w, h, 0f, 0f, 1f, 1f, z1, z2, thicknessPx);
    }

    public static float[] fromOccupancy(boolean[] solid, float[] wMin, float[] wMax, int w, int h,
                                        float x0, float y0, float spanX, float spanY,
                                        float z1, float z2, float thicknessPx) {
        // When wMin is given, wMax must be indexed the same way, one value per cell.
        if (solid == null || w <= 0 || h <= 0 || solid.length < w * h) return null;
        if (spanX <= 1e-5f || spanY <= 1e-5f) return null;
        float ux = spanX / w;
        float uy = spanY / h;
        // Pixels become units of one sixteenth: 1 px gives t = 0.0625, and a 16-wide grid with
        // spanX 1 gives ux = 0.0625.
        float t = thicknessPx / 16f;

        // Starts with room for 512 floats, which is 32 quads, and grows as needed.
        Verts out = new Verts(512);
        // Top and bottom edges come from rows, left and right edges from columns; a cell exposed
        // on several sides gets a strip for each.
        for (int y = 0; y < h; y++) {
            runRow(out, solid, wMin, wMax, w, h, y, true, x0, y0, ux, uy, t, z1, z2);
            runRow(out, solid, wMin, wMax, w, h, y, false, x0, y0, ux, uy, t, z1, z2);
        }
        for (int x = 0; x < w; x++) {
            runCol(out, solid, wMin, wMax, w, h, x, true, x0, y0, ux, uy, t, z1, z2);
            runCol(out, solid, wMin, wMax, w, h, x, false, x0, y0, ux, uy, t, z1, z2);
        }
        return out.toArray();
    }

    private static void runRow(Verts out, boolean[] solid, float[] wMin, float[] wMax, int w, int h, int y, boolean up,
                               float x0, float y0, float ux, float uy, float t, float z1, float z2) {
        // Row 0 is the top of the grid, so up looks at y - 1; isSolid treats anything outside the
        // grid as empty, so border cells always get an edge.
        int ny = up ? y - 1 : y + 1;
        int start = -1;
        // The loop runs to x == w so a run that reaches the last column is closed and emitted.
        for (int x = 0; x <= w; x++) {
            boolean edge = x < w && solid[y * w + x] && !isSolid(solid, w, h, x, ny);
            if (edge && start < 0) start = x;
            else if (!edge && start >= 0) {
                // A run end is pushed out by t only where the cell beside it in the same row is
                // empty, so outer corners are covered. Example: run 3..5 on a 16-wide unit grid
                // with both sides empty spans 0.1875 - t to 0.375 + t.
                float x1 = x0 + start * ux - (isSolid(solid, w, h, start - 1, y) ? 0 : t);
                float x2 = x0 + x * ux + (isSolid(solid, w, h, x, y) ? 0 : t);
                // Grid y grows downward while geometry y grows upward, so row y lies between yTop
                // and yBot measured down from y0 + spanY.
                float yTop = y0 + spanOf(h, uy) - y * uy;
                float yBot = y0 + spanOf(h, uy) - (y + 1) * uy;
                float d1 = z1, d2 = z2;
                // With per-cell depth, the strip covers the lowest wMin to the highest wMax over
                // the run's solid cells; if none were found, z1..z2 stay.
                if (wMin != null) {
                    float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
                    for (int k = start; k < x; k++) {
                        int i = y * w + k;
                        if (solid[i]) { if (wMin[i] < lo) lo = wMin[i]; if (wMax[i] > hi) hi = wMax[i]; }
                    }
                    if (lo <= hi) { d1 = lo; d2 = hi; }
                }
                if (up)
                    strip(out, x1, yTop - Z_PAD, x2, yTop + t, d1, d2, UP);
                else
                    strip(out, x1, yBot - t, x2, yBot + Z_PAD, d1, d2, DOWN);
                start = -1;
            }
        }
    }

    private static void runCol(Verts out, boolean[] solid, float[] wMin, float[] wMax, int w, int h, int x, boolean left,
                               float x0, float y0, float ux, float uy, float t, float z1, float z2) {
        int nx = left ? x - 1 : x + 1;
        int start = -1;
        for (int y = 0; y <= h; y++) {
            // Same scan as runRow turned on its side; left looks at column x - 1 and the loop runs
            // to y == h to close the last run.
            boolean edge = y < h && solid[y * w + x] && !isSolid(solid, w, h, nx, y);
            if (edge && start < 0) start = y;
            else if (!edge && start >= 0) {
                // Vertical runs grow upward at the top and downward at the bottom by t where the
                // cell above or below in the column is empty.
                float yTop = y0 + spanOf(h, uy) - start * uy + (isSolid(solid, w, h, x, start - 1) ? 0 : t);
                float yBot = y0 + spanOf(h, uy) - y * uy - (isSolid(solid, w, h, x, y) ? 0 : t);
                float xl = x0 + x * ux;
                float xr = x0 + (x + 1) * ux;
                float d1 = z1, d2 = z2;
                if (wMin != null) {
                    float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
                    for (int k = start; k < y; k++) {
                        int i = k * w + x;
                        if (solid[i]) { if (wMin[i] < lo) lo = wMin[i]; if (wMax[i] > hi) hi = wMax[i]; }
                    }
                    if (lo <= hi) { d1 = lo; d2 = hi; }
                }
                if (left)
                    strip(out, xl - t, yBot, xl + Z_PAD, yTop, d1, d2, LEFT);
                else
                    strip(out, xr - Z_PAD, yBot, xr + t, yTop, d1, d2, RIGHT);
                start = -1;
            }
        }
    }

    /**
     * Face indices are written as the fourth float of each vertex; the direction codes pick which
     * cap face strip leaves out.
     */
    private static final int F_FRONT = 0, F_BACK = 1, F_TOP = 2, F_BOTTOM = 3, F_LEFT = 4, F_RIGHT = 5;
    private static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;

    /**
     * Swaps coordinates so the grid's plane lies across the model's flat axis: axis 1 maps (u,v,w)
     * to (u,w,v), and any other value besides 2 maps it to (w,u,v). The face index float is left
     * as it was.
     */
    public static void permute(float[] verts, int flatAxis) {
        if (verts == null || flatAxis == 2) return;
        for (int i = 0; i + 4 <= verts.length; i += 4) {
            float u = verts[i], v = verts[i + 1], wv = verts[i + 2];
            if (flatAxis == 1) { verts[i] = u; verts[i + 1] = wv; verts[i + 2] = v; }
            else { verts[i] = wv; verts[i + 1] = u; verts[i + 2] = v; }
        }
    }

    /**
     * Equals spanY up to float rounding, since uy was spanY / h.
     */
    private static float spanOf(int h, float uy) { return h * uy; }

    private static boolean isSolid(boolean[] solid, int w, int h, int x, int y) {
        return x >= 0 && y >= 0 && x < w && y < h && solid[y * w + x];
    }

    // The side of the strip that touches the sprite edge (dir) gets no cap face.
    private static void strip(Verts o, float x1, float y1, float x2, float y2, float z1, float z2, int dir) {
        flat(o, x1, y1, x2, y2, z1, z2);
        if (dir != DOWN)  o.q(F_TOP, x1, y2, z1, x1, y2, z2, x2, y2, z2, x2, y2, z1);
        if (dir != UP)    o.q(F_BOTTOM, x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2);
        if (dir != RIGHT) o.q(F_LEFT, x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1);
        if (dir != LEFT)  o.q(F_RIGHT, x2, y1, z1, x2, y2, z1, x2, y2, z2, x2, y1, z2);
    }

    /**
     * Front sits at z2 and back at z1, with opposite winding.
     */
    private static void flat(Verts o, float x1, float y1, float x2, float y2, float z1, float z2) {
        o.q(F_FRONT, x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2);
        o.q(F_BACK, x1, y1, z1, x1, y2, z1, x2, y2, z1, x2, y1, z1);
    }

    /**
     * Render type for the coloured contour pass; CONTOUR_DEPTH below shares its vertex format,
     * mode and buffer size of 256.
     */
    public static final class_1921 CONTOUR = class_1921.method_24048("astoutline_contour",
            class_290.field_1576,
            class_293.class_5596.field_27382, 256,
            class_1921.class_4688.method_23598()
                    .method_34578(class_4668.field_29442)
                    .method_23603(class_4668.field_21345)
                    .method_23615(class_4668.field_21370)
                    .method_23616(class_4668.field_21350)
                    .method_23617(false));

    /**
     * Differs from CONTOUR by leaving out the method_23615 state and passing field_21351 instead
     * of field_21350 to method_23616.
     */
    public static final class_1921 CONTOUR_DEPTH = class_1921.method_24048("astoutline_contour_depth",
            class_290.field_1576,
            class_293.class_5596.field_27382, 256,
            class_1921.class_4688.method_23598()
                    .method_34578(class_4668.field_29442)
                    .method_23603(class_4668.field_21345)
                    .method_23616(class_4668.field_21351)
                    .method_23617(false));

    /**
     * Sends only x, y and z of each vertex, skipping the face index; all vertices get the same
     * argb colour, in stored quad order.
     */
    public static void emit(float[] verts, class_4587.class_4665 pose, class_4588 vc, int argb) {
        if (verts == null) return;
        for (int i = 0; i + 4 <= verts.length; i += 4)
            vc.method_56824(pose, verts[i], verts[i + 1], verts[i + 2]).method_39415(argb);
    }

    /**
     * Same as emit but with a raw matrix and a class_287 builder.
     */
    public static void emitRaw(float[] verts, Matrix4f pose, class_287 b, int argb) {
        if (verts == null) return;
        for (int i = 0; i + 4 <= verts.length; i += 4)
            b.method_22918(pose, verts[i], verts[i + 1], verts[i + 2]).method_39415(argb);
    }

    // Four floats per vertex: x, y, z and the face index.
    private static final class Verts {
        private float[] data;
        private int size;

        Verts(int capacity) {
            data = new float[capacity];
        }

        /**
         * Appends one quad as four vertices of 16 floats in all, stamping the face index on each
         * vertex.
         */
        void q(int face, float ax, float ay, float az, float bx, float by, float bz,
               float cx, float cy, float cz, float dx, float dy, float dz) {
            ensure(16);
            float f = face;
            data[size] = ax; data[size + 1] = ay; data[size + 2] = az; data[size + 3] = f;
            data[size + 4] = bx; data[size + 5] = by; data[size + 6] = bz; data[size + 7] = f;
            data[size + 8] = cx; data[size + 9] = cy; data[size + 10] = cz; data[size + 11] = f;
            data[size + 12] = dx; data[size + 13] = dy; data[size + 14] = dz; data[size + 15] = f;
            size += 16;
        }

        /**
         * Grows to double the size, or to exactly what is needed if doubling is not enough.
         */
        private void ensure(int extra) {
            if (size + extra > data.length) {
                float[] bigger = new float[Math.max(data.length * 2, size + extra)];
                System.arraycopy(data, 0, bigger, 0, size);
                data = bigger;
            }
        }

        /**
         * Trims the buffer to the floats actually written, so the length is always a multiple of
         * 16.
         */
        float[] toArray() {
            float[] exact = new float[size];
            System.arraycopy(data, 0, exact, 0, size);
            return exact;
        }
    }
}
