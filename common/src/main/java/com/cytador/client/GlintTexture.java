/*
 * Replaces the item and armor glint textures with recolored copies when vibrant glint is on, and
 * registers the vanilla files again when it is off. sync compares the wanted settings from
 * OutlineConfig with the last applied State and rebuilds only on a change, at most once per 120 ms
 * once something has been applied. A rebuild reads the source image, scales brightness against a
 * reference average value, and recolors every pixel through GlintColor.apply. The result is
 * registered as a DynamicTexture with a repeating linear sampler. invalidate clears the applied
 * state, so the next sync rebuilds and skips the throttle.
 */
package com.cytador.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.cytador.CytaDor;
import com.cytador.geom.GlintColor;
import com.cytador.mixin.TextureSamplerAccessor;

import java.io.InputStream;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Util;

public final class GlintTexture {
    private GlintTexture() {}

    /**
     * Pairs the name a texture is registered under with the resource it is read from; both are the
     * same in each entry here.
     */
    private record Cible(Identifier nom, Identifier source) {}

    private static final Identifier ITEM =
            Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");
    private static final Identifier ARMOR =
            Identifier.withDefaultNamespace("textures/misc/enchanted_glint_armor.png");

    private static final Cible[] VANILLA = {
            new Cible(ITEM, ITEM),
            new Cible(ARMOR, ARMOR),
    };

    private record State(boolean on, float saturation, float brightness, float hue, float floor) {}

    /**
     * Null means nothing has been applied yet or the state was invalidated. A failed rebuild
     * leaves it unchanged, so a later sync tries again.
     */
    private static State applied = null;

    private static long lastBuild = 0L;
    private static final long MIN_INTERVAL_MS = 120L;

    /**
     * Target average value that bake scales each source image toward.
     */
    private static final float V_REFERENCE = 0.1816f;

    public static void invalidate() {
        applied = null;
    }

    public static void sync() {
        State want = new State(
                OutlineConfig.vibrantGlint,
                OutlineConfig.glintSaturation,
                OutlineConfig.glintBrightness,
                OutlineConfig.glintHue,
                OutlineConfig.glintFloor);
        if (want.equals(applied)) {
            return;
        }

        long now = Util.getMillis();
        // lastBuild is updated before the work runs, so failed builds are throttled too.
        if (applied != null && now - lastBuild < MIN_INTERVAL_MS) {
            return;
        }
        lastBuild = now;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        TextureManager tm = mc.getTextureManager();
        if (tm == null) {
            return;
        }

        try {
            for (int i = 0; i < VANILLA.length; i++) {
                if (!want.on()) {
                    tm.registerAndLoad(VANILLA[i].nom(), new SimpleTexture(VANILLA[i].source()));
                    continue;
                }
                NativeImage img = load(VANILLA[i].source());
                if (img == null) {
                    tm.registerAndLoad(VANILLA[i].nom(), new SimpleTexture(VANILLA[i].source()));
                    continue;
                }
                // Closes the image if bake or registration throws before the texture manager takes
                // it; once registered, the texture owns the image.
                boolean handedOver = false;
                try {
                    bake(img, want.saturation(), want.brightness(), want.hue(), want.floor());
                    DynamicTexture tex = new DynamicTexture(() -> "astoutline/texture", img);
                    ((TextureSamplerAccessor) tex).astoutline$setSampler(RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR));
                    tm.register(VANILLA[i].nom(), tex);
                    handedOver = true;
                } finally {
                    if (!handedOver) {
                        img.close();
                    }
                }
            }
            // Set only after both textures are processed without an exception; an exception on the
            // second one can leave the first already replaced.
            applied = want;
            CytaDor.LOGGER.info("AS-Outline: glint {} pose.",
                    want.on() ? "du mod (sat " + want.saturation() + ", lum " + want.brightness() + ", teinte " + want.hue() + ")" : "vanilla");
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: fabrication de la texture de glint échouée: {}", t.toString());
        }
    }

    private static NativeImage load(Identifier loc) {
        try {
            Optional<Resource> res = Minecraft.getInstance()
                    .getResourceManager()
                    .getResource(loc);
            if (res.isEmpty()) {
                return null;
            }
            try (InputStream in = res.get().open()) {
                return NativeImage.read(in);
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: lecture de {} échouée: {}", loc, t.toString());
            return null;
        }
    }

    /**
     * Averages max(r, g, b) over pixels with nonzero alpha and scales the result to the range 0 to
     * 1; an image with no visible pixels gives 0.
     */
    private static float moyenneValeur(NativeImage img) {
        long total = 0;
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getPixel(x, y);
                if (((argb >>> 24) & 0xFF) == 0) {
                    continue;
                }
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                total += Math.max(r, Math.max(g, b));
                n++;
            }
        }
        return n == 0 ? 0f : (float) total / (n * 255f);
    }

    private static void bake(NativeImage img, float saturation, float brightness, float hue, float floor) {
        float rbMoy = moyenneValeur(img);
        float rbFacteur = 1.0f;
        // Example: a source average of 0.3632 gives a factor of 0.5, so brightness 1.0 becomes
        // 0.5. The factor is clamped to between 0.1 and 4, and stays 1 when the average is at most
        // 0.001.
        if (rbMoy > 0.001f) {
            rbFacteur = V_REFERENCE / rbMoy;
            if (rbFacteur < 0.1f) rbFacteur = 0.1f;
            if (rbFacteur > 4.0f) rbFacteur = 4.0f;
        }
        float rbLum = brightness * rbFacteur;
        CytaDor.LOGGER.info("AS-Outline: glint, source V={} facteur x{} donc luminosite effective {}.",
                String.format(Locale.ROOT, "%.4f", rbMoy),
                String.format(Locale.ROOT, "%.4f", rbFacteur),
                String.format(Locale.ROOT, "%.3f", rbLum));
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getPixel(x, y);
                img.setPixel(x, y, GlintColor.apply(argb, saturation, rbLum, hue, floor));
            }
        }
    }

}
