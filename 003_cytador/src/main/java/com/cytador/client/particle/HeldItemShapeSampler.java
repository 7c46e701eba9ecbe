package com.cytador.client.particle;

import com.cytador.client.contour.BewlrGeometry;
import com.cytador.client.contour.ModelOccupancy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;

/**
 * Picks a spawn point biased to the held item's drawn silhouette, so particles
 * spawn on opaque parts of the item. Everything here is read-only.
 *
 * <p>Items without a usable baked model get their points from the geometry
 * collected by BewlrGeometry.cachedFor. If neither source yields points, the
 * sprite's opaque pixels are used, and failing that a plain random scatter.
 */
public final class HeldItemShapeSampler {

    /** sprite id to opaque texel coordinates (first animation frame only). */
    private static final Map<class_2960, float[]> CACHE = new ConcurrentHashMap<>();
    /**
     * A texel counts as opaque when its alpha is at least half of the 0..255 range.
     */
    private static final int ALPHA_THRESHOLD = 128;

    private HeldItemShapeSampler() {}

    // Coordinates published by sampleForSpawn and picked up once by consumePending.
    private static float pendingMx;
    private static float pendingMy;
    // Third lane for volumetric models; sampleForSpawn resets it to 0.5 for
    // samples that carry no depth
    private static float pendingMz;
    // false until a sample is published, so a spawn cannot read stale
    // coordinates from an earlier spawn
    private static boolean pendingValid = false;

    /**
     * Four floats per solid cell: the three coordinates (the flat axis at its
     * minimum) followed by the cell's depth span along the flat axis.
     */
    private record Points(float[] pts, int flatAxis) {}

    /**
     * Sample points keyed by model or item identity. Empty entries are cached
     * too, so a source without geometry is not rebuilt on every spawn.
     */
    private static final Map<Object, Points> GEOMETRY_CACHE = new HashMap<>();

    /** Sample points from the baked model's geometry, or null if it has none. */
    private static Points modelPoints(net.minecraft.class_1087 model) {
        Points cached = GEOMETRY_CACHE.get(model);
        // An empty cached entry means no geometry: return null without rebuilding.
        if (cached != null) return cached.pts().length == 0 ? null : cached;
        Points p = build(safeOf(model));
        GEOMETRY_CACHE.put(model, p);
        return p.pts().length == 0 ? null : p;
    }

    /** Sample points from the item's collected geometry, cached by item identity. */
    private static Points bewlrPoints(net.minecraft.class_1792 item) {
        Points cached = GEOMETRY_CACHE.get(item);
        if (cached != null) return cached.pts().length == 0 ? null : cached;
        java.util.List<ModelOccupancy.Quad> quads = BewlrGeometry.cachedFor(item);
        if (quads == null) return null; // not available yet: nothing cached, retried on the next call
        Points p = build(ModelOccupancy.fromQuads(quads));
        GEOMETRY_CACHE.put(item, p);
        return p.pts().length == 0 ? null : p;
    }

    private static ModelOccupancy.Result safeOf(net.minecraft.class_1087 model) {
        // Any failure, including an Error, becomes null. build turns that into an empty entry, so
        // a failing model is not retried until invalidate.
        try { return ModelOccupancy.of(model); } catch (Throwable ignored) { return null; }
    }

    /** One point per solid cell of the occupancy grid. */
    private static Points build(ModelOccupancy.Result r) {
        // The axis is arbitrary here because empty entries are never sampled.
        if (r == null) return new Points(new float[0], 2);
        int count = 0;
        for (boolean b : r.solid()) if (b) count++;
        if (count == 0) return new Points(new float[0], 2);
        // Cell size in model units: spanX 1.0 over w 16 gives 0.0625, so cell gx 3 is centred at
        // x0 + 3.5 * 0.0625.
        float ux = r.spanX() / r.w(); // cell size
        float uy = r.spanY() / r.h();
        float[] built = new float[count * 4];
        int i = 0;
        for (int gy = 0; gy < r.h(); gy++) {
            for (int gx = 0; gx < r.w(); gx++) {
                int c = gy * r.w() + gx;
                if (!r.solid()[c]) continue;
                float u = r.x0() + (gx + 0.5F) * ux;
                // grid row 0 is the model TOP; v starts at the BOTTOM (matches forModel)
                float v = r.y0() + r.spanY() - (gy + 0.5F) * uy;
                // near face of the cell along the flat axis and its depth
                float w0 = r.wMin()[c];
                float span = r.wMax()[c] - w0;
                switch (r.flatAxis()) {
                    case 0 -> { built[i++] = w0; built[i++] = u; built[i++] = v; }      // FlatAxis.X
                    case 1 -> { built[i++] = u; built[i++] = w0; built[i++] = v; }      // Y
                    default -> { built[i++] = u; built[i++] = v; built[i++] = w0; }     // Z
                }
                // The fourth slot holds the depth span. sampleForSpawn reads it at t + 3 and adds
                // a random fraction of it.
                built[i++] = span;
            }
        }
        return new Points(built, r.flatAxis());
    }

    /**
     * Pick one sampled point, jitter it through the cell's depth along the
     * flat axis and publish it for consumePending.
     */
    public static void sampleForSpawn(net.minecraft.class_1087 model, net.minecraft.class_1799 stack,
                                      net.minecraft.class_5819 rng) {
        pendingValid = false;
        pendingMz = 0.5F;
        // Baked model geometry first, then the item's collected geometry.
        Points p = null;
        if (model != null && model.method_4712()) p = modelPoints(model);
        if (p == null && stack != null) p = bewlrPoints(stack.method_7909());
        if (p != null) {
            // Picks one 4-float record: with 12 solid cells pts has 48 floats, the draw is 0..11
            // and t is 0, 4, ..., 44. Empty entries come back as null, so the bound is never zero.
            int t = rng.method_43048(p.pts().length / 4) * 4;
            pendingMx = p.pts()[t];
            pendingMy = p.pts()[t + 1];
            pendingMz = p.pts()[t + 2];
            // Spreads the point through the cell's depth along the flat axis, using the span
            // stored in the record's fourth slot.
            float d = p.pts()[t + 3] * rng.method_43057();
            switch (p.flatAxis()) {
                case 0 -> pendingMx += d;
                case 1 -> pendingMy += d;
                default -> pendingMz += d;
            }
            pendingValid = true;
            return;
        }
        float[] coords = forModel(model);
        // Rejects a null or empty result. buildOpaque returns an empty array on failure or when no
        // texel is opaque, and a zero bound must not reach the random draw.
        if (coords != null && coords.length >= 2) {
            int pair = rng.method_43048(coords.length / 2) * 2;
            pendingMx = coords[pair];
            pendingMy = coords[pair + 1];
            pendingValid = true;
            return;
        }
        // Sprite not resolved / no opaque pixels: still scatter (without the
        // silhouette bias) so particles are not all born at the exact centre
        pendingMx = 0.2F + rng.method_43057() * 0.6F;
        pendingMy = 0.2F + rng.method_43057() * 0.6F;
        pendingValid = true;
    }

    /** Discard a pending sample so no particle can consume it. */
    public static void clearPending() { pendingValid = false; }

    /**
     * Hand the last published coordinates to a particle, one-shot. Returns false
     * when no sample is pending.
     */
    public static boolean consumePending(float[] out) {
        if (!pendingValid) return false;
        out[0] = pendingMx;
        out[1] = pendingMy;
        if (out.length > 2) out[2] = pendingMz; // 2D receivers only get u and v
        // Cleared after the read so the same coordinates reach only one particle.
        pendingValid = false;
        return true;
    }

    /** Sampled sprite UVs for the item's texture, or null if none resolved. */
    private static float[] forModel(net.minecraft.class_1087 model) {
        if (model == null) return null;
        net.minecraft.class_1058 sprite;
        try {
            sprite = model.method_4711();
        } catch (Throwable t) {
            return null;
        }
        if (sprite == null) return null;
        class_2960 key;
        try {
            key = sprite.method_45851().method_45816();
        } catch (Throwable t) {
            return null;
        }
        if (key == null) return null;
        // Empty arrays are cached too, so a sprite with no opaque texels is read only once until
        // invalidate.
        return CACHE.computeIfAbsent(key, k -> buildOpaque(sprite));
    }

    /** Relative UV position of each opaque texel in the sprite's first animation frame. */
    private static float[] buildOpaque(net.minecraft.class_1058 sprite) {
        try {
            net.minecraft.class_7764 contents = sprite.method_45851();
            net.minecraft.class_1011 img = ((com.cytador.mixin.SpriteContentsAccessor) contents).cytador$getOriginalImage();
            if (img == null) return new float[0];
            int w = contents.method_45807();
            int h = contents.method_45815();
            // Only the top square (first animation frame). Flipbooks stack frames
            // vertically; reading the whole sheet would mix frames.
            int sampleH = Math.min(h, w);
            // Count first so the output array has the exact size.
            int count = 0;
            for (int y = 0; y < sampleH; y++)
                for (int x = 0; x < w; x++)
                    if (((img.method_4315(x, y) >>> 24) & 0xFF) >= ALPHA_THRESHOLD) count++;
            if (count == 0) return new float[0];
            float[] out = new float[count * 2];
            int i = 0;
            for (int y = 0; y < sampleH; y++)
                for (int x = 0; x < w; x++) {
                    int a = (img.method_4315(x, y) >>> 24) & 0xFF;
                    if (a >= ALPHA_THRESHOLD) {
                        out[i++] = (x + 0.5F) / w;            // u: image X
                        // Dividing by sampleH rather than h keeps v within 0..1 across the first
                        // frame alone.
                        out[i++] = 1.0F - ((y + 0.5F) / sampleH); // v: image Y points down, v up
                    }
                }
            return out;
        } catch (Throwable t) {
            return new float[0];
        }
    }

    /** Drop all cached sample points. */
    public static void invalidate() { CACHE.clear(); GEOMETRY_CACHE.clear(); }
}
