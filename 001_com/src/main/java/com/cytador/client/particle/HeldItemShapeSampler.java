package com.cytador.client.particle;

import com.mojang.blaze3d.platform.NativeImage;
import com.cytador.client.contour.BewlrGeometry;
import com.cytador.client.contour.ModelOccupancy;
import com.cytador.mixin.SpriteContentsAccessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Picks a spawn position that lies on the actual shape of a held item, so
 * particles emit from the item itself rather than from a box around it.
 *
 * <p>Sources, in order:
 * <pre>
 *   3D model (isGui3d) or BEWLR geometry → random solid front-face cell (x, y, z)
 *   flat sprite                          → random opaque texel (u, v)
 *   nothing usable                       → random point in the 0.2..0.8 square
 * </pre>
 */
public final class HeldItemShapeSampler {

    /**
     * Sprite name to opaque texel centres as u, v pairs. Sprites without opaque texels are stored
     * as empty arrays, so they are scanned only once until invalidate().
     */
    private static final Map<ResourceLocation, float[]> CACHE = new ConcurrentHashMap<>();

    /**
     * Alpha is the top byte of getPixelRGBA. Texels at 128 or more count as opaque.
     */
    private static final int ALPHA_THRESHOLD = 128;

    /** (x, y, z) sample point waiting to be taken by an override picker. */
    private static float pendingMx, pendingMy, pendingMz;
    /**
     * Set by sampleForSpawn and cleared by consumePending or clearPending, so a drawn sample is
     * handed out at most once.
     */
    private static boolean pendingValid = false;

    private HeldItemShapeSampler() {}

    /**
     * Pick a random shape-respecting point in the item's unit model space
     * (x, y, z) — for the override pickers.
     */
    public static void sampleForSpawn(BakedModel model, ItemStack stack, RandomSource rng) {
        // Reset first, so a failed draw never leaves the previous sample valid. The sprite and
        // fallback paths never set z, so it stays at 0.5 for them.
        pendingValid = false;
        pendingMz = 0.5f;
        Points p = null;
        if (model != null && model.isGui3d()) p = modelPoints(model);
        if (p == null && stack != null) p = bewlrPoints(stack.getItem());
        if (p != null) {
            // Four floats per point, so t is the index of a random point's x. The array is never
            // empty here, because empty results come back as null.
            int t = rng.nextInt(p.pts().length / 4) * 4;
            pendingMx = p.pts()[t];
            pendingMy = p.pts()[t + 1];
            pendingMz = p.pts()[t + 2];
            // d lies in [0, span), so the point falls anywhere through the solid depth, not only
            // on the front face.
            float d = p.pts()[t + 3] * rng.nextFloat(); // random depth within the solid span
            switch (p.flatAxis()) {
                case 0 -> pendingMx += d;
                case 1 -> pendingMy += d;
                default -> pendingMz += d;
            }
            pendingValid = true;
            return;
        }
        // An empty array (no opaque texels or a failed read) fails the length check and falls
        // through to the square.
        float[] coords = forModel(model);
        if (coords != null && coords.length >= 2) {
            int pair = rng.nextInt(coords.length / 2) * 2;
            pendingMx = coords[pair];
            pendingMy = coords[pair + 1];
            pendingValid = true;
            return;
        }
        pendingMx = 0.2f + rng.nextFloat() * 0.6f;
        pendingMy = 0.2f + rng.nextFloat() * 0.6f;
        pendingValid = true;
    }

    /** Clear a sample that an override picker didn't consume. */
    public static void clearPending() {
        pendingValid = false;
    }

    /** Take the drawn point into {@code out[0..2]} (z only if {@code out} has room). */
    public static boolean consumePending(float[] out) {
        if (!pendingValid) return false;
        out[0] = pendingMx;
        out[1] = pendingMy;
        if (out.length > 2) out[2] = pendingMz;
        pendingValid = false;
        return true;
    }

    /**
     * Both caches hold derived geometry. Clearing them together makes the next spawn rebuild from
     * current models and sprites.
     */
    public static void invalidate() {
        CACHE.clear();
        GEOMETRY_CACHE.clear();
    }

    /**
     * Model surface points: {@code pts} = x, y, z + solid span along the flat
     * axis, four floats per point; {@code flatAxis} = 0/1/2 for x/y/z.
     */
    private record Points(float[] pts, int flatAxis) {}

    /**
     * Keys are either a BakedModel or an Item, held in one map.
     */
    private static final Map<Object, Points> GEOMETRY_CACHE = new HashMap<>();

    // Empty results are cached too, so a shapeless model is only analysed once.
    private static Points modelPoints(BakedModel model) {
        Points cached = GEOMETRY_CACHE.get(model);
        if (cached != null) return cached.pts().length == 0 ? null : cached;
        // A throwing model becomes null, and build turns that into empty Points. It is cached as
        // shapeless and not retried.
        Points p = build(safeOf(model));
        GEOMETRY_CACHE.put(model, p);
        return p.pts().length == 0 ? null : p;
    }
    private static Points bewlrPoints(Item item) {
        Points cached = GEOMETRY_CACHE.get(item);
        if (cached != null) return cached.pts().length == 0 ? null : cached;
        List<ModelOccupancy.Quad> quads = BewlrGeometry.cachedFor(item);
        if (quads == null) return null; // not available yet; retry next spawn
        Points p = build(ModelOccupancy.fromQuads(quads));
        GEOMETRY_CACHE.put(item, p);
        return p.pts().length == 0 ? null : p;
    }
    private static ModelOccupancy.Result safeOf(BakedModel model) {
        try { return ModelOccupancy.of(model); } catch (Throwable ignored) { return null; }
    }
    private static Points build(ModelOccupancy.Result r) {
        if (r == null) return new Points(new float[0], 2);
        int count = 0;
        for (boolean b : r.solid()) if (b) count++;
        if (count == 0) return new Points(new float[0], 2);
        // Size of one cell in model units. For example, spanX 1.0 over w 16 gives 0.0625, so cell
        // gx 3 is centred at x0 + 0.21875.
        float ux = r.spanX() / r.w(), uy = r.spanY() / r.h();
        float[] built = new float[count * 4]; // x, y, z, span
        int i = 0;
        for (int gy = 0; gy < r.h(); gy++)
            for (int gx = 0; gx < r.w(); gx++) {
                int c = gy * r.w() + gx;
                if (!r.solid()[c]) continue;
                // Cell centre; v is flipped because grid row 0 is the top.
                float u = r.x0() + (gx + 0.5f) * ux;
                float v = r.y0() + r.spanY() - (gy + 0.5f) * uy;
                // w0 is the near side of the solid run along the flat axis, and span is its depth.
                float w0 = r.wMin()[c], span = r.wMax()[c] - w0;
                switch (r.flatAxis()) {
                    // u and v fill the two in-plane axes in x, y, z order. For an x-flat grid they
                    // become y and z.
                    case 0 -> { built[i++] = w0; built[i++] = u; built[i++] = v; }
                    case 1 -> { built[i++] = u; built[i++] = w0; built[i++] = v; }
                    default -> { built[i++] = u; built[i++] = v; built[i++] = w0; }
                }
                built[i++] = span;
            }
        return new Points(built, r.flatAxis());
    }

    private static float[] forModel(BakedModel model) {
        if (model == null) return null;
        TextureAtlasSprite sprite;
        try { sprite = model.getParticleIcon(); } catch (Throwable t) { return null; }
        if (sprite == null) return null;
        ResourceLocation key;
        try { key = sprite.contents().name(); } catch (Throwable t) { return null; }
        if (key == null) return null;
        // The build runs once per sprite name. Returning an empty array rather than null makes
        // computeIfAbsent store the result.
        return CACHE.computeIfAbsent(key, k -> buildOpaque(sprite));
    }

    private static float[] buildOpaque(TextureAtlasSprite sprite) {
        try {
            NativeImage img =
                    ((SpriteContentsAccessor) sprite.contents()).cytador$getOriginalImage();
            if (img == null) return new float[0];
            int w = sprite.contents().width();
            int h = sprite.contents().height();
            // Only the first square frame of a (possibly animated) strip.
            int sampleH = Math.min(h, w);
            // The first pass only counts, so the output array can be sized exactly.
            int count = 0;
            for (int y = 0; y < sampleH; y++)
                for (int x = 0; x < w; x++) {
                    int a = (img.getPixelRGBA(x, y) >>> 24) & 0xFF;
                    if (a >= ALPHA_THRESHOLD) count++;
                }
            if (count == 0) return new float[0];
            float[] out = new float[count * 2];
            int i = 0;
            for (int y = 0; y < sampleH; y++)
                for (int x = 0; x < w; x++) {
                    int a = (img.getPixelRGBA(x, y) >>> 24) & 0xFF;
                    if (a >= ALPHA_THRESHOLD) {
                        // Texel centres normalised to (0, 1). With w 16, x 0 gives 0.03125. v is
                        // flipped, so image row 0 maps to 0.96875.
                        out[i++] = (x + 0.5f) / (float) w;
                        out[i++] = 1.0f - (y + 0.5f) / (float) sampleH;
                    }
                }
            return out;
        } catch (Throwable t) { return new float[0]; }
    }
}
