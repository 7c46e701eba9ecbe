/*
 * Derives an outline tint from an item's texture by averaging its opaque, non-dark pixels, then
 * boosting saturation and brightness. Baked models go through forModel using their first quad's
 * sprite. Items drawn by a custom renderer are recorded beforehand, by sprite or by texture path,
 * and resolved through forBewlrItem. Results are cached per sprite name or texture path, failures
 * included, until invalidate() clears both caches.
 */
package com.cytador.client.color;

import com.mojang.blaze3d.platform.NativeImage;
import com.cytador.CytaDor;
import com.cytador.geom.GlintColor;
import com.cytador.mixin.SpriteContentsAccessor;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;

public final class ChameleonColor {

    private ChameleonColor() {}

    /**
     * Keyed by sprite name and shared by forModel and the sprite branch of forBewlrItem, so both
     * paths reuse one sample per sprite; it also stores FALLBACK for sprites that failed.
     */
    private static final Map<Identifier, float[]> CACHE = new ConcurrentHashMap<>();
    /**
     * Returned for any model that cannot be sampled; the same array instance is handed to every
     * caller.
     */
    private static final float[] FALLBACK = {1.0f, 0.4f, 0.9f};
    private static final Map<Item, Identifier> BEWLR_TEX = new ConcurrentHashMap<>();
    /**
     * Keyed by texture path; a path that failed maps to UNUSABLE, so it is not read again until
     * invalidate().
     */
    private static final Map<Identifier, float[]> TEX_CACHE = new ConcurrentHashMap<>();
    /**
     * A sentinel told apart by identity (==), not by content; forBewlrItem turns it into null.
     */
    private static final float[] UNUSABLE = new float[0];

    private static final Map<Item, TextureAtlasSprite> BEWLR_SPRITE = new ConcurrentHashMap<>();

    /**
     * putIfAbsent keeps the first sprite seen per item, and later calls are ignored; null
     * arguments are dropped.
     */
    public static void recordBewlrSprite(Item item, TextureAtlasSprite sprite) {
        if (item == null || sprite == null) return;
        BEWLR_SPRITE.putIfAbsent(item, sprite);
    }

    /**
     * Unlike the sprite map, put lets the latest texture path replace an earlier one.
     */
    public static void recordBewlrTexture(Item item, Identifier tex) {
        if (item == null || tex == null) return;
        BEWLR_TEX.put(item, tex);
    }

    /**
     * The sprite route wins: if a sprite was recorded and has a name, its cached colour is
     * returned even when it is FALLBACK. Otherwise the texture path is used. A null result means
     * nothing usable, and the caller picks its own colour.
     */
    public static float[] forBewlrItem(Item item) {
        if (item == null) return null;
        TextureAtlasSprite rbSp = BEWLR_SPRITE.get(item);
        if (rbSp != null) {
            try {
                Identifier rbK = rbSp.contents().name();
                // Any failure reading the sprite name is swallowed so the texture path can still
                // be tried.
                if (rbK != null) return CACHE.computeIfAbsent(rbK, k -> sampleSprite(rbSp, k));
            } catch (Throwable ignored) {}
        }
        Identifier tex = BEWLR_TEX.get(item);
        if (tex == null) return null;
        float[] c = TEX_CACHE.computeIfAbsent(tex, ChameleonColor::sampleTexturePath);
        return c == UNUSABLE ? null : c;
    }

    /**
     * Reads the PNG through the resource manager and applies the same pixel filter and boost as
     * sampleSprite, but over the whole image. Every failure returns UNUSABLE rather than FALLBACK,
     * so the caller can tell the two apart.
     */
    private static float[] sampleTexturePath(Identifier texPath) {
        try {
            Optional<Resource> resOpt = Minecraft.getInstance().getResourceManager().getResource(texPath);
            if (resOpt.isEmpty()) {
                CytaDor.LOGGER.debug("AS-Outline chameleon BEWLR: resource introuvable {}", texPath);
                return UNUSABLE;
            }
            NativeImage img;
            try (InputStream in = resOpt.get().open()) {
                // The stream closes after decoding; the decoded image stays open until the finally
                // block below.
                img = NativeImage.read(in);
            }
            long sumR = 0, sumG = 0, sumB = 0, count = 0;
            try {
                int w = img.getWidth(), h = img.getHeight();
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int argb = img.getPixel(x, y);
                        int a = (argb >>> 24) & 0xFF;
                        // Pixels under half alpha are skipped, so transparent regions do not pull
                        // the average toward black.
                        if (a < 128) continue;
                        int r = (argb >>> 16) & 0xFF;
                        int g = (argb >>> 8) & 0xFF;
                        int b = argb & 0xFF;
                        // Near-black pixels are skipped as well; for example (20, 20, 15) sums to
                        // 55 and is left out.
                        if (r + g + b < 60) continue;
                        sumR += r; sumG += g; sumB += b; count++;
                    }
                }
            } finally {
                // Frees the native image memory even when reading pixels throws.
                img.close();
            }
            // A fully transparent or near-black texture gives no colour, and that result is
            // cached.
            if (count == 0) return UNUSABLE;
            float r = (float) (sumR / (double) count) / 255f;
            float g = (float) (sumG / (double) count) / 255f;
            float b = (float) (sumB / (double) count) / 255f;
            float[] hsv = GlintColor.rgbToHsv(r, g, b);
            // Saturation is raised to at least 0.55, then scaled by 1.4 and capped at 1, so 0.5
            // becomes 0.77 and 0.8 becomes 1.0; brightness is raised to at least 0.65 and capped
            // at 1.
            hsv[1] = Math.min(1.0f, Math.max(hsv[1], 0.55f) * 1.4f);
            hsv[2] = Math.min(1.0f, Math.max(hsv[2], 0.65f));
            float[] result = GlintColor.hsvToRgb(hsv[0], hsv[1], hsv[2]);
            CytaDor.LOGGER.debug("AS-Outline chameleon BEWLR: {} → rgb({}, {}, {}) [{} px]",
                    texPath, result[0], result[1], result[2], count);
            return result;
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline chameleon BEWLR: sample failed for {}: {}", texPath, t.toString());
            return UNUSABLE;
        }
    }

    /**
     * Only the first quad's sprite is sampled. A null or empty list, a missing sprite or name, or
     * any exception gives FALLBACK; those early returns skip the cache.
     */
    public static float[] forModel(List<BakedQuad> quads) {
        if (quads == null) return FALLBACK;
        TextureAtlasSprite sprite;
        try {
            sprite = quads.isEmpty() ? null : quads.get(0).materialInfo().sprite();
        } catch (Throwable t) {
            return FALLBACK;
        }
        if (sprite == null) return FALLBACK;
        Identifier key;
        try {
            key = sprite.contents().name();
        } catch (Throwable t) {
            return FALLBACK;
        }
        if (key == null) return FALLBACK;
        return CACHE.computeIfAbsent(key, k -> sampleSprite(sprite, k));
    }

    /**
     * Reads the sprite's original image through the mixin accessor. Only the top min(height,
     * width) rows are averaged, so a 16x64 sprite contributes its top 16x16 block.
     */
    private static float[] sampleSprite(TextureAtlasSprite sprite, Identifier key) {
        try {
            SpriteContents contents = sprite.contents();
            // A missing image yields FALLBACK, and computeIfAbsent caches it under this key until
            // invalidate().
            NativeImage img = ((SpriteContentsAccessor) contents).cytador$getOriginalImage();
            if (img == null) {
                CytaDor.LOGGER.debug("AS-Outline chameleon: no originalImage for {}", key);
                return FALLBACK;
            }
            int w = contents.width();
            int h = contents.height();
            int sampleH = Math.min(h, w);
            long sumR = 0, sumG = 0, sumB = 0, count = 0;
            for (int y = 0; y < sampleH; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = img.getPixel(x, y);
                    int a = (argb >>> 24) & 0xFF;
                    if (a < 128) continue;
                    int r = (argb >>> 16) & 0xFF;
                    int g = (argb >>> 8) & 0xFF;
                    int b = argb & 0xFF;
                    int luma = r + g + b;
                    if (luma < 60) continue;
                    sumR += r; sumG += g; sumB += b; count++;
                }
            }
            if (count == 0) {
                CytaDor.LOGGER.debug("AS-Outline chameleon: no usable pixels for {}", key);
                return FALLBACK;
            }
            float r = (float) (sumR / (double) count) / 255f;
            float g = (float) (sumG / (double) count) / 255f;
            float b = (float) (sumB / (double) count) / 255f;
            float[] hsv = GlintColor.rgbToHsv(r, g, b);
            hsv[1] = Math.min(1.0f, Math.max(hsv[1], 0.55f) * 1.4f);
            hsv[2] = Math.min(1.0f, Math.max(hsv[2], 0.65f));
            float[] result = GlintColor.hsvToRgb(hsv[0], hsv[1], hsv[2]);
            CytaDor.LOGGER.debug("AS-Outline chameleon: {} → rgb({}, {}, {}) [{} px]",
                    key, result[0], result[1], result[2], count);
            return result;
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline chameleon: sample failed for {}: {}", key, t.toString());
            return FALLBACK;
        }
    }

    /**
     * The recorded item-to-sprite and item-to-texture maps are kept, so items resample lazily from
     * the same sources on their next lookup.
     */
    public static void invalidate() {
        CACHE.clear();
        TEX_CACHE.clear();
    }
}
