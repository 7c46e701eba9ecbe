package com.cytador.client.color;

import com.mojang.blaze3d.platform.NativeImage;
import com.cytador.CytaDor;
import com.cytador.mixin.SpriteContentsAccessor;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;

/**
 * Chameleon color mode: the outline hue is the average colour of the item's texture,
 * taken either from the model's particle sprite or from a recorded texture for BEWLR items.
 * Results are cached per sprite / texture until {@link #invalidate()}.
 */
public final class ChameleonColor {

    private ChameleonColor() {}

    private static final Map<ResourceLocation, float[]> CACHE = new ConcurrentHashMap<>();
    /**
     * Every failure path in forModel returns this array, and CACHE stores it like any other
     * result, so a sprite that fails once stays pink until invalidate().
     */
    private static final float[] FALLBACK = {1.0f, 0.4f, 0.9f}; // pink — unmistakable "broke"

    /** Item → texture recorded for BEWLR-rendered items; the colour is sampled from that texture. */
    private static final Map<Item, ResourceLocation> BEWLR_TEX = new ConcurrentHashMap<>();
    /**
     * Failed lookups are stored as UNUSABLE because computeIfAbsent records no mapping for a null
     * result, so a missing or unreadable texture is read only once until invalidate().
     */
    private static final Map<ResourceLocation, float[]> TEX_CACHE = new ConcurrentHashMap<>();
    /** Sentinel for "texture found but no usable colour" (distinct from cache-miss). */
    private static final float[] UNUSABLE = new float[0];

    /** Record the texture location for a BEWLR-rendered item. */
    public static void recordBewlrTexture(Item item, ResourceLocation tex) {
        if (item != null && tex != null) BEWLR_TEX.put(item, tex);
    }

    /** BEWLR colour, or null when no texture is recorded or it has no usable colour. */
    public static float[] forBewlrItem(Item item) {
        if (item == null) return null;
        ResourceLocation tex = BEWLR_TEX.get(item);
        if (tex == null) return null;                        // no texture recorded
        float[] c = TEX_CACHE.computeIfAbsent(tex, ChameleonColor::sampleTexturePath);
        // Identity check against the one shared sentinel; callers never receive the empty array.
        return c == UNUSABLE ? null : c;
    }

    /** Sample the average (saturation-boosted, clamp-to-visible) RGB of a resource-pack texture. */
    private static float[] sampleTexturePath(ResourceLocation texPath) {
        try {
            Optional<Resource> resOpt = Minecraft.getInstance().getResourceManager().getResource(texPath);
            if (resOpt.isEmpty()) {
                CytaDor.LOGGER.debug("AS-Outline chameleon BEWLR: resource introuvable {}", texPath);
                return UNUSABLE;
            }
            NativeImage img;
            // The stream is closed as soon as decoding ends; the decoded image is closed
            // separately in the finally below.
            try (InputStream in = resOpt.get().open()) {
                img = NativeImage.read(in);
            }
            long sumR = 0, sumG = 0, sumB = 0, count = 0;
            try {
                int w = img.getWidth(), h = img.getHeight();
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int argb = img.getPixelRGBA(x, y);
                        int a = (argb >>> 24) & 0xFF;
                        // Pixels under half opacity (alpha below 128) do not count toward the
                        // average.
                        if (a < 128) continue;
                        int r = argb & 0xFF, g = (argb >>> 8) & 0xFF, b = (argb >>> 16) & 0xFF;
                        // A channel sum below 60 counts as outline-dark, e.g. (20, 20, 19) sums to
                        // 59 and is skipped.
                        if (r + g + b < 60) continue;
                        sumR += r; sumG += g; sumB += b; count++;
                    }
                }
            } finally {
                img.close();
            }
            // A fully transparent or all-dark texture gives UNUSABLE, so forBewlr falls back to
            // the config colour.
            if (count == 0) return UNUSABLE;
            float r = (float) ((double) sumR / count) / 255.0f;
            float g = (float) ((double) sumG / count) / 255.0f;
            float b = (float) ((double) sumB / count) / 255.0f;
            float[] hsv = HsvUtil.rgbToHsv(r, g, b);
            // The saturation floor is 0.55, then ×1.4, capped at 1: 0.20 → 0.55 → 0.77 and 0.80 →
            // 1.12 → 1.0. Keep this in step with the same lines in sampleSprite.
            hsv[1] = Math.min(1.0f, Math.max(hsv[1], 0.55f) * 1.4f);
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

    /** Colour sampled from the model's particle sprite. */
    public static float[] forModel(BakedModel model) {
        // Never returns null; every failure gives FALLBACK.
        if (model == null) return FALLBACK;

        TextureAtlasSprite sprite;
        try {
            sprite = model.getParticleIcon();
        } catch (Throwable t) {
            return FALLBACK;
        }
        if (sprite == null) return FALLBACK;

        ResourceLocation key;
        try {
            key = sprite.contents().name();
        } catch (Throwable t) {
            return FALLBACK;
        }
        if (key == null) return FALLBACK;

        // Keyed by sprite name, so all models that share a particle sprite share one cached
        // colour.
        return CACHE.computeIfAbsent(key, k -> sampleSprite(sprite, k));
    }

    private static float[] sampleSprite(TextureAtlasSprite sprite, ResourceLocation key) {
        try {
            SpriteContents contents = sprite.contents();
            NativeImage img = ((SpriteContentsAccessor) contents).cytador$getOriginalImage();
            if (img == null) {
                CytaDor.LOGGER.debug("AS-Outline chameleon: no originalImage for {}", key);
                return FALLBACK;
            }

            int w = contents.width();
            int h = contents.height();

            // Sample only the top square so stacked animation frames count just once.
            int sampleH = Math.min(h, w);

            long sumR = 0, sumG = 0, sumB = 0, count = 0;
            for (int y = 0; y < sampleH; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = img.getPixelRGBA(x, y); // ABGR in practice
                    int a = (argb >>> 24) & 0xFF;
                    if (a < 128) continue;
                    int r = argb & 0xFF;
                    int g = (argb >>> 8) & 0xFF;
                    int b = (argb >>> 16) & 0xFF;
                    int luma = r + g + b;
                    if (luma < 60) continue; // skip outline-dark pixels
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

            // HSV: keep the hue, make it clearly saturated and bright so the ring reads
            // as the item's color at a glance while staying legible in dark background.
            float[] hsv = HsvUtil.rgbToHsv(r, g, b);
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

    /** Clears all cached colours so they are sampled again. */
    public static void invalidate() {
        // BEWLR_TEX is left intact, so recorded textures survive; only their sampled colours are
        // recomputed.
        CACHE.clear();
        TEX_CACHE.clear();
    }
}
