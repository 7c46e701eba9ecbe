package com.cytador.client.contour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Builds a per-cell occupancy grid from a model's baked quads. Operates purely
 * on BakedQuad vertex floats and sprite alpha masks; no render calls.
 */
public final class ModelOccupancy {
    /**
     * Cells along the shorter in-plane side; the longer side gets proportionally more so cells
     * stay square.
     */
    public static final int GRID = 32;
    /**
     * Upper bound aimed at for gw*gh; above it both sides shrink by the same factor.
     */
    private static final int MAX_CELLS = 8192;

    private ModelOccupancy() {}

    /** Per-cell occupancy: {@code solid[i]} true where a quad covers the cell and
     *  its texture is opaque there; {@code wMin}/{@code wMax} are the covering
     *  quads' extent along {@code flatAxis} (0=X,1=Y,2=Z). {@code z1}/{@code z2}
     *  bound the whole model along that axis. */
    public record Result(boolean[] solid, float[] wMin, float[] wMax, int w, int h, float x0, float y0, float spanX,
            float spanY, float z1, float z2, int flatAxis) {}

    public record Quad(float[] p, ResourceLocation tex) {}

    /**
     * One shared source with a fixed seed, passed to every getQuads call in this class.
     */
    private static final RandomSource RNG = RandomSource.create(42L);
    /** Z bounds of a generated item plate (1/16 thick, centred in the unit cube). */
    private static final float PLATE_Z0 = 0.46875f;
    private static final float PLATE_Z1 = 0.53125f;
    private static final float PLATE_EPS = 0.001f;
    /**
     * Keyed by identity, so equal but distinct model instances are measured separately. Nothing in
     * this class removes entries.
     */
    private static final Map<BakedModel, Boolean> PLATE_CACHE = new IdentityHashMap<>();
    private static final int STRIDE = 8;

    /**
     * True when {@code model}'s quads all lie (within a small epsilon) inside the
     * unit cube's X/Y range and the thin centred Z slab of a generated item plate,
     * or when it has no geometry at all. Cached per baked model; keyed by identity.
     */
    public static boolean isGeneratedPlate(BakedModel model) {
        // A null model is treated like a model with no geometry.
        if (model == null) return true;
        Boolean c = PLATE_CACHE.get(model);
        if (c != null) return c;
        boolean plate = measurePlate(model);
        PLATE_CACHE.put(model, plate);
        return plate;
    }

    private static boolean measurePlate(BakedModel model) {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        boolean any = false;
        // d == -1 stands for the null side, which holds the quads without a cullface. The other
        // values walk the six directions.
        for (int d = -1; d < Direction.values().length; d++) {
            Direction dir = d < 0 ? null : Direction.values()[d];
            List<BakedQuad> list;
            // A side whose getQuads throws is skipped; the other sides still count.
            try { list = model.getQuads(null, dir, RNG); } catch (Throwable t) { continue; }
            for (BakedQuad q : list) {
                int[] v = q.getVertices();
                // Needs 4 vertices of 8 ints each: position in ints 0..2 and atlas uv in ints 4..5
                // of each vertex. Shorter arrays are ignored.
                if (v.length < 32) continue;
                for (int i = 0; i < 4; i++) {
                    int o = i * 8;
                    float x = Float.intBitsToFloat(v[o]);
                    float y = Float.intBitsToFloat(v[o + 1]);
                    float z = Float.intBitsToFloat(v[o + 2]);
                    if (x < minX) minX = x; if (x > maxX) maxX = x;
                    if (y < minY) minY = y; if (y > maxY) maxY = y;
                    if (z < minZ) minZ = z; if (z > maxZ) maxZ = z;
                    any = true;
                }
            }
        }
        if (!any) return true; // no geometry at all -> nothing to show
        // The Z slab is 7.5/16 to 8.5/16, so a plate gives minZ 0.46875 and maxZ 0.53125, with
        // 0.001 slack on every bound.
        return minX >= -PLATE_EPS && maxX <= 1f + PLATE_EPS
                && minY >= -PLATE_EPS && maxY <= 1f + PLATE_EPS
                && minZ >= PLATE_Z0 - PLATE_EPS && maxZ <= PLATE_Z1 + PLATE_EPS;
    }

    /** Gather baked quads from {@code model} and rasterize to an occupancy grid.
     *  Samples the null side (cullface==null) plus all 6 directions. */
    public static Result of(BakedModel model) {
        // Null in, null out. A model whose sides all fail or yield no usable quads reaches
        // fromQuads with an empty list and also yields null.
        if (model == null) return null;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        List<Quad> quads = new ArrayList<>();
        for (int d = -1; d < Direction.values().length; d++) {
            Direction dir = d < 0 ? null : Direction.values()[d];
            List<BakedQuad> list;
            try { list = model.getQuads(null, dir, RNG); } catch (Throwable t) { continue; }
            for (BakedQuad q : list) {
                int[] v = q.getVertices();
                if (v.length < 32) continue;
                // Layout: [0..3] x, [4..7] y, [8..11] z, [12..15] u, [16..19] v, one slot per
                // vertex.
                float[] xy = new float[20];
                for (int i = 0; i < 4; i++) {
                    int o = i * 8;
                    float x = Float.intBitsToFloat(v[o]);
                    float y = Float.intBitsToFloat(v[o + 1]);
                    float z = Float.intBitsToFloat(v[o + 2]);
                    xy[i] = x; xy[4 + i] = y; xy[8 + i] = z;
                    xy[12 + i] = Float.intBitsToFloat(v[o + 4]); // atlas u
                    xy[16 + i] = Float.intBitsToFloat(v[o + 5]); // atlas v
                    if (x < minX) minX = x; if (x > maxX) maxX = x;
                    if (y < minY) minY = y; if (y > maxY) maxY = y;
                    if (z < minZ) minZ = z; if (z > maxZ) maxZ = z;
                }
                // convert atlas uv to sprite-local uv and resolve the sprite texture
                quads.add(new Quad(xy, spriteLocal(q, xy)));
            }
        }
        return fromQuads(quads);
    }

    /**
     * Rasterize a quad soup into a pixel-exact occupancy grid. The flat axis is
     * the one with the smallest extent; quads are projected onto the plane of the
     * other two axes and rasterized per cell with texture-alpha containment.
     */
    public static Result fromQuads(List<Quad> quads) {
        // Null or empty input gives null, never an empty grid.
        if (quads == null || quads.isEmpty()) return null;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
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
        int flatAxis = 2;
        // Ties prefer Y, then Z. X wins only when strictly smallest. An item plate with eX = eY =
        // 1 and eZ = 0.0625 gets axis 2.
        if (eY <= eX && eY <= eZ) flatAxis = 1;
        else if (eX < eY && eX < eZ) flatAxis = 0;

        float gMinU, gMinV, gMinW, spanX, spanY, spanW;
        // u/v are the two in-plane axes in grid order: Z→(X,Y), Y→(X,Z), X→(Y,Z). w is the flat
        // axis.
        if (flatAxis == 2)      { gMinU = minX; gMinV = minY; gMinW = minZ; spanX = eX; spanY = eY; spanW = eZ; }
        else if (flatAxis == 1) { gMinU = minX; gMinV = minZ; gMinW = minY; spanX = eX; spanY = eZ; spanW = eY; }
        else                    { gMinU = minY; gMinV = minZ; gMinW = minX; spanX = eY; spanY = eZ; spanW = eX; }
        // A zero or NaN in-plane extent leaves nothing to rasterize. The negated compare also
        // rejects NaN.
        if (!(spanX > 1e-5f) || !(spanY > 1e-5f)) return null;

        // Square cells: GRID cells along the shorter in-plane side, total capped at MAX_CELLS.
        float cell = Math.min(spanX, spanY) / GRID;
        // Example: spanX 1, spanY 0.5 gives cell 0.015625, gw 64, gh 32. Each side keeps at least
        // 2 cells.
        int gw = Math.max(2, Math.round(spanX / cell));
        int gh = Math.max(2, Math.round(spanY / cell));
        if ((long) gw * gh > MAX_CELLS) {
            // Example: spanX 9, spanY 1 gives 288x32 = 9216. shrink = sqrt(9216/8192) ≈ 1.0607,
            // giving 272x30 = 8160.
            float shrink = (float) Math.sqrt((double) gw * gh / MAX_CELLS);
            gw = Math.max(2, Math.round(gw / shrink));
            gh = Math.max(2, Math.round(gh / shrink));
        }

        // Row-major, index gy*gw + gx. Row 0 is the top of the projected image.
        boolean[] solid = new boolean[gw * gh];
        float[] wMin = new float[gw * gh], wMax = new float[gw * gh];
        // Sentinels so the first covering quad sets the range. Cells left non-solid keep them.
        Arrays.fill(wMin, Float.MAX_VALUE);
        Arrays.fill(wMax, -Float.MAX_VALUE);
        boolean any = false;
        for (Quad quad : quads) {
            any |= rasterize(solid, wMin, wMax, gw, gh, quad, flatAxis, gMinU, gMinV, spanX, spanY);
        }
        // Every quad fell outside the grid or on transparent texels.
        if (!any) return null;
        // Gives even a single plane a non-empty depth range. A quad at w = 0.5 becomes [0.49875,
        // 0.50125]. The model bounds get the same padding.
        float pad = 0.00125f;
        for (int i = 0; i < solid.length; i++) {
            if (solid[i]) { wMin[i] -= pad; wMax[i] += pad; }
        }
        // z1/z2 span all quads' w extent, including quads that marked no cell.
        return new Result(solid, wMin, wMax, gw, gh, gMinU, gMinV, spanX, spanY, gMinW - pad,
                gMinW + spanW + pad, flatAxis);
    }

    /** Translate one quad's stored (absolute atlas) UVs into sprite-LOCAL [0,1]
     *  space using the quad's baked sprite bounds. Returns the sprite texture id,
     *  or null if the sprite can't be resolved. Mutates {@code xy[12..19]}. */
    private static ResourceLocation spriteLocal(BakedQuad q, float[] xy) {
        try {
            TextureAtlasSprite sprite = q.getSprite();
            if (sprite == null) return null;
            float u0 = sprite.getU0(), u1 = sprite.getU1();
            float v0 = sprite.getV0(), v1 = sprite.getV1();
            float du = u1 - u0, dv = v1 - v0;
            // A zero-width sprite would divide by zero. The quad keeps atlas UVs and gets no
            // texture, so no alpha test applies to it.
            if (!(Math.abs(du) > 1e-7f) || !(Math.abs(dv) > 1e-7f)) return null;
            for (int i = 0; i < 4; i++) {
                // Example: u0 0.25, u1 0.5, atlas u 0.375 gives local 0.5.
                xy[12 + i] = (xy[12 + i] - u0) / du;
                xy[16 + i] = (xy[16 + i] - v0) / dv;
            }
            ResourceLocation name = sprite.contents().name(); // e.g. minecraft:item/foo
            if (name == null) return null;
            // Sprite name ns:path maps to the resource ns:textures/path.png.
            return ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "textures/" + name.getPath() + ".png");
        } catch (Throwable t) {
            return null;
        }
    }

    /** Rasterize one quad into the grid; returns true if any cell was marked. */
    private static boolean rasterize(boolean[] solid, float[] wMin, float[] wMax, int gw, int gh, Quad quad,
                                     int flatAxis, float minU, float minV, float spanU, float spanV) {
        float[] q = quad.p();
        float[] xs = new float[4], ys = new float[4]; // grid coords
        float qMin = Float.MAX_VALUE, qMax = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            float wq = flatAxis == 0 ? q[i] : (flatAxis == 1 ? q[4 + i] : q[8 + i]);
            if (wq < qMin) qMin = wq; if (wq > qMax) qMax = wq;
            float u = flatAxis == 0 ? q[4 + i] : q[i];
            float v = flatAxis == 2 ? q[4 + i] : q[8 + i];
            xs[i] = (u - minU) / spanU;          // [0,1]
            // Grid rows grow downward, so v is flipped to put the largest v in row 0.
            ys[i] = 1f - (v - minV) / spanV;     // flip: larger v = top row
        }
        // With no mask, every cell whose centre the quad covers counts as solid.
        TextureAlpha.Mask mask = TextureAlpha.of(quad.tex());
        float bbMinU = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
        float bbMaxU = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
        float bbMinV = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
        float bbMaxV = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
        // Cell range of the projected bounding box, clamped to the grid. The per-centre test below
        // decides actual coverage.
        int x0 = Math.max(0, (int) Math.floor(bbMinU * gw)), x1 = Math.min(gw - 1, (int) Math.ceil(bbMaxU * gw));
        int y0 = Math.max(0, (int) Math.floor(bbMinV * gh)), y1 = Math.min(gh - 1, (int) Math.ceil(bbMaxV * gh));
        // The quad lies wholly outside the grid.
        if (x0 > x1 || y0 > y1) return false;
        boolean any = false;
        float[] w = new float[3];
        for (int gy = y0; gy <= y1; gy++) {
            float py = (gy + 0.5f) / gh;
            for (int gx = x0; gx <= x1; gx++) {
                float px = (gx + 0.5f) / gw;
                // split the quad into triangles (0,1,2) and (0,2,3)
                int a = 0, b = 1, c = 2;
                // Assumes the vertices run around the quad in order. The second triangle's weights
                // apply to vertices 0, 2, 3, hence b and c are reassigned.
                boolean in = bary(px, py, xs, ys, 0, 1, 2, w);
                if (!in) { in = bary(px, py, xs, ys, 0, 2, 3, w); b = 2; c = 3; }
                if (!in) continue;
                if (mask != null) {
                    float tu = w[0] * q[12 + a] + w[1] * q[12 + b] + w[2] * q[12 + c];
                    float tv = w[0] * q[16 + a] + w[1] * q[16 + b] + w[2] * q[16 + c];
                    if (!mask.at(tu, tv)) continue;
                }
                int idx = gy * gw + gx;
                solid[idx] = true;
                // A cell records the quad's whole w extent, not the depth at the sample point.
                if (qMin < wMin[idx]) wMin[idx] = qMin;
                if (qMax > wMax[idx]) wMax[idx] = qMax;
                any = true;
            }
        }
        return any;
    }

    /** Barycentric weights of (px,py) in triangle (ia,ib,ic); false if outside or degenerate. */
    private static boolean bary(float px, float py, float[] xs, float[] ys, int ia, int ib, int ic, float[] out) {
        float ax = xs[ia], ay = ys[ia];
        float bx = xs[ib], by = ys[ib];
        float cx = xs[ic], cy = ys[ic];
        // Twice the signed area. Dividing by it makes the weights positive inside for either
        // winding.
        float area = (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
        // Near-zero area, such as a quad seen edge-on, counts as not covering anything.
        if (Math.abs(area) < 1e-7f) return false;
        float wa = ((bx - px) * (cy - py) - (cx - px) * (by - py)) / area;
        float wb = ((cx - px) * (ay - py) - (ax - px) * (cy - py)) / area;
        float wc = 1f - wa - wb;
        // Small negative tolerance so centres on an edge, including the diagonal shared by both
        // triangles, count as inside.
        float e = -0.0001f;
        if (wa < e || wb < e || wc < e) return false;
        out[0] = wa; out[1] = wb; out[2] = wc;
        return true;
    }
}
