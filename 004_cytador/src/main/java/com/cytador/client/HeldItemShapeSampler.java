package com.cytador.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.cytador.mixin.SpriteContentsAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Picks particle spawn points uniformly over the opaque pixels of a held item's particle sprite,
 * in normalized item-local coordinates. The opaque-pixel list is built once per sprite and cached.
 */
public final class HeldItemShapeSampler {

    private HeldItemShapeSampler() {}

    // sprite name → opaque pixel centres (u, 1-v), flattened [x0,y0,x1,y1,...].
    private static final Map<ResourceLocation, float[]> CACHE = new ConcurrentHashMap<>();
    // Minimum alpha for a pixel to count as opaque.
    private static final int ALPHA_THRESHOLD = 128;

    // One-slot pending sample, consumed by the next GlowEnchantParticle construction.
    private static float pendingMx, pendingMy;
    private static boolean pendingValid = false;

    /** Samples one point for the imminent particle: an opaque sprite pixel when available,
     *  otherwise a random point in the central [0.2, 0.8] square. */
    public static void sampleForSpawn(BakedModel model, RandomSource rng) {
        pendingValid = false;
        float[] coords = forModel(model);
        if (coords != null && coords.length >= 2) {
            // Picks an even index. With 10 opaque pixels, coords has 20 entries and pair is one of
            // 0, 2, ..., 18.
            int pair = rng.nextInt(coords.length / 2) * 2;          // uniform over opaque pixels
            pendingMx = coords[pair];
            pendingMy = coords[pair + 1];
            pendingValid = true;
            return;
        }
        // The fallback stays within the central 0.2 to 0.8 square of the item.
        pendingMx = 0.2f + rng.nextFloat() * 0.6f;
        pendingMy = 0.2f + rng.nextFloat() * 0.6f;
        pendingValid = true;
    }

    /** Takes the pending sample point (mx,my into out[0..1]) and consumes it.
     *  Returns false when nothing is pending. */
    public static boolean consumePending(float[] out) {
        // Only out[0] and out[1] are written, so the caller's z is kept.
        if (!pendingValid) return false;
        out[0] = pendingMx;
        out[1] = pendingMy;
        pendingValid = false;                    // consume — never reuse a point for another particle
        return true;
    }

    private static float[] forModel(BakedModel model) {
        if (model == null) return null;
        TextureAtlasSprite sprite;
        try { sprite = model.getParticleIcon(); } catch (Throwable t) { return null; }
        if (sprite == null) return null;
        ResourceLocation key;
        try { key = sprite.contents().name(); } catch (Throwable t) { return null; }
        if (key == null) return null;
        return CACHE.computeIfAbsent(key, k -> buildOpaque(sprite));
    }

    private static float[] buildOpaque(TextureAtlasSprite sprite) {
        try {
            SpriteContents contents = sprite.contents();
            NativeImage img = ((SpriteContentsAccessor) contents).cytador$getOriginalImage();
            if (img == null) return new float[0];
            int w = contents.width(), h = contents.height();
            // Scan at most a square of rows (the first frame of an animated strip).
            int sh = Math.min(h, w);
            int count = 0;
            // The first pass only counts, so the output array gets its exact size.
            for (int y = 0; y < sh; y++) for (int x = 0; x < w; x++) {
                // Alpha is the top byte of the packed pixel.
                int a = (img.getPixelRGBA(x, y) >>> 24) & 0xFF;
                if (a >= ALPHA_THRESHOLD) count++;
            }
            if (count == 0) return new float[0];
            float[] out = new float[count * 2];
            int i = 0;
            for (int y = 0; y < sh; y++) for (int x = 0; x < w; x++) {
                int a = (img.getPixelRGBA(x, y) >>> 24) & 0xFF;
                if (a >= ALPHA_THRESHOLD) {
                    // Pixel centres: in a 16×16 sprite, pixel (0,0) maps to (0.03125, 0.96875).
                    out[i++] = (x + 0.5f) / w;
                    out[i++] = 1f - (y + 0.5f) / sh;        // pixel row 0 = top → highest local y
                }
            }
            return out;
        } catch (Throwable t) {
            return new float[0];
        }
    }

    public static void invalidate() { CACHE.clear(); }
}
