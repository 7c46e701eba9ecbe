package com.cytador.client.color;

import com.cytador.CytaDor;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_7764;

/**
 * Derives a chameleon outline color from item textures.
 *
 *  - {@link #forModel}: averages the model's particle sprite (first square frame
 *    of its original image), cached by sprite id.
 *  - {@link #forBewlrItem}: averages a texture recorded via {@link #recordBewlrTexture},
 *    read from the resource manager, cached by texture id.
 *
 * Only opaque, not near-black pixels count; the average is then pushed toward
 * higher saturation and brightness.
 */
public final class ChameleonColor {
    /**
     * Keyed by sprite id. Failures inside sampleSprite store FALLBACK here, so that sprite is not
     * sampled again until invalidate().
     */
    private static final Map<class_2960, float[]> CACHE = new ConcurrentHashMap<>();
    /**
     * The same instance is returned and cached, so callers must not modify the array.
     */
    private static final float[] FALLBACK = {1.0f, 0.4f, 0.9f};

    private ChameleonColor() {}

    /** item → texture id recorded for items rendered without a usable model sprite. */
    private static final Map<class_1792, class_2960> BEWLR_TEX = new ConcurrentHashMap<>();
    /**
     * Keyed by texture path. Failures store UNUSABLE, so a missing or bad resource is not read
     * again until invalidate().
     */
    private static final Map<class_2960, float[]> TEX_CACHE = new ConcurrentHashMap<>();
    /** Cache marker for textures that cannot be sampled. */
    private static final float[] UNUSABLE = new float[0];

    /**
     * Null item or texture is ignored. A later call for the same item replaces the earlier
     * texture.
     */
    public static void recordBewlrTexture(class_1792 item, class_2960 tex) {
        if (item != null && tex != null) BEWLR_TEX.put(item, tex);
    }

    /** Chameleon color for an item from its recorded texture path, or
     *  {@code null} if none is recorded or it cannot be sampled. */
    public static float[] forBewlrItem(class_1792 item) {
        if (item == null) return null;
        class_2960 tex = BEWLR_TEX.get(item);
        if (tex == null) return null;
        // An UNUSABLE entry stays cached, so this item keeps returning null until invalidate().
        float[] c = TEX_CACHE.computeIfAbsent(tex, ChameleonColor::sampleTexturePath);
        // Identity comparison: UNUSABLE must stay a unique instance and is never handed to
        // callers.
        return c == UNUSABLE ? null : c;
    }

    private static float[] sampleTexturePath(class_2960 texPath) {
        try {
            java.util.Optional<class_3298> resOpt = class_310.method_1551()
                    .method_1478().method_14486(texPath);
            // A missing resource is cached as UNUSABLE.
            if (resOpt.isEmpty()) {
                CytaDor.LOGGER.debug("AS-Outline chameleon BEWLR: resource introuvable {}", texPath);
                return UNUSABLE;
            }
            class_1011 img;
            // try-with-resources closes the stream even if decoding throws. The decoded image is
            // released separately in the finally below.
            try (InputStream in = resOpt.get().method_14482()) {
                img = class_1011.method_4309(in);
            }
            // average over opaque pixels that are not near-black
            long sumR = 0, sumG = 0, sumB = 0, count = 0;
            // The image is closed even if a pixel read throws.
            try {
                int w = img.method_4307();
                int h = img.method_4323();
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int argb = img.method_4315(x, y);
                        // The pixel word holds A, B, G, R from high to low byte. Red comes from
                        // the low byte and blue from bits 16–23.
                        int a = (argb >>> 24) & 0xff;
                        // Pixels below half opacity (alpha under 128) are ignored.
                        if (a < 128) continue;
                        int r = argb & 0xff;
                        int g = (argb >>> 8) & 0xff;
                        int b = (argb >>> 16) & 0xff;
                        // Skips pixels whose channel sum is under 60: (20,20,19) is skipped,
                        // (20,20,20) is kept.
                        if (r + g + b < 60) continue;
                        // Sums are long because 255 × pixel count passes the int range after about
                        // 8.4 million pixels.
                        sumR += r; sumG += g; sumB += b; count++;
                    }
                }
            } finally {
                img.close();
            }
            // All pixels transparent or near-black: forBewlrItem then returns null and the caller
            // uses the manual color.
            if (count == 0) {
                return UNUSABLE;
            }
            // Average per channel scaled to 0..1, e.g. sumR=3000 over 20 px gives 150/255 ≈ 0.588.
            float r = (float) ((double) sumR / count) / 255.0f;
            float g = (float) ((double) sumG / count) / 255.0f;
            float b = (float) ((double) sumB / count) / 255.0f;
            float[] hsv = HsvUtil.rgbToHsv(r, g, b);
            // Saturation is raised to at least 0.55, then multiplied by 1.4 and capped at 1. So
            // 0.3→0.77, 0.6→0.84, 0.8→1.0. Keep this in step with sampleSprite.
            hsv[1] = Math.min(1.0f, Math.max(hsv[1], 0.55f) * 1.4f);
            // Brightness is raised to at least 0.65 and never lowered.
            hsv[2] = Math.min(1.0f, Math.max(hsv[2], 0.65f));
            float[] result = HsvUtil.hsvToRgb(hsv[0], hsv[1], hsv[2]);
            CytaDor.LOGGER.debug("AS-Outline chameleon BEWLR: {} → rgb({}, {}, {}) [{} px]",
                    texPath, result[0], result[1], result[2], count);
            return result;
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline chameleon BEWLR: sample failed for {}: {}", texPath, t.toString());
            return UNUSABLE;
        }
    }

    /**
     * Returns an [r,g,b] float triple, never null.
     * @param model the item model whose particle sprite is sampled.
     */
    public static float[] forModel(class_1087 model) {
        // Never null. Early exits here return FALLBACK without caching it, so they are retried on
        // the next call.
        if (model == null) return FALLBACK;
        class_1058 sprite;
        try {
            sprite = model.method_4711();
        } catch (Throwable t) {
            return FALLBACK;
        }
        if (sprite == null) return FALLBACK;
        class_2960 key;
        try {
            key = sprite.method_45851().method_45816();
        } catch (Throwable t) {
            return FALLBACK;
        }
        if (key == null) return FALLBACK;
        // Only the sprite seen first for a key is sampled; later sprites with the same id reuse
        // that color.
        return CACHE.computeIfAbsent(key, k -> sampleSprite(sprite, k));
    }

    private static float[] sampleSprite(class_1058 sprite, class_2960 key) {
        try {
            // Read the sprite's original image through SpriteContentsAccessor.
            class_7764 contents = sprite.method_45851();
            // A null original image yields FALLBACK, which is cached under key.
            class_1011 img = ((com.cytador.mixin.SpriteContentsAccessor) contents).cytador$getOriginalImage();
            if (img == null) {
                CytaDor.LOGGER.debug("AS-Outline chameleon: no originalImage for {}", key);
                return FALLBACK;
            }
            int w = contents.method_45807();
            int h = contents.method_45815();
            // Samples only the first square frame of an animation strip. A 16×64 strip reads rows
            // 0–15; a 32×16 image reads all 16 rows.
            int sampleH = Math.min(h, w); // first square frame of an animation strip
            long sumR = 0, sumG = 0, sumB = 0, count = 0;
            for (int y = 0; y < sampleH; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = img.method_4315(x, y);
                    int a = (argb >>> 24) & 0xff;
                    if (a < 128) continue;
                    // Same A, B, G, R byte order as in sampleTexturePath.
                    int r = argb & 0xff;
                    int g = (argb >>> 8) & 0xff;
                    int b = (argb >>> 16) & 0xff;
                    // skip near-black pixels
                    int luma = r + g + b;
                    if (luma < 60) continue;
                    sumR += r; sumG += g; sumB += b; count++;
                }
            }
            if (count == 0) {
                CytaDor.LOGGER.debug("AS-Outline chameleon: no usable pixels for {}", key);
                return FALLBACK;
            }
            float r = (float) ((double) sumR / count) / 255.0f;
            float g = (float) ((double) sumG / count) / 255.0f;
            float b = (float) ((double) sumB / count) / 255.0f;

            // Boost saturation and brightness so dull textures still give a visible color.
            float[] hsv = HsvUtil.rgbToHsv(r, g, b);
            // Same boost as sampleTexturePath, so both paths give matching colors.
            hsv[1] = Math.min(1.0f, Math.max(hsv[1], 0.55f) * 1.4f);
            hsv[2] = Math.min(1.0f, Math.max(hsv[2], 0.65f));
            float[] result = HsvUtil.hsvToRgb(hsv[0], hsv[1], hsv[2]);
            CytaDor.LOGGER.debug("AS-Outline chameleon: {} → rgb({}, {}, {}) [{} px]",
                    key, result[0], result[1], result[2], count);
            return result;
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline chameleon: sample failed for {}: {}", key, t.toString());
            return FALLBACK;
        }
    }

    /** Clears both caches so the next lookup samples again. */
    public static void invalidate() {
        // BEWLR_TEX is kept, so recorded textures survive and are sampled again on the next
        // lookup.
        CACHE.clear();
        TEX_CACHE.clear();
    }

}
