package com.cytador.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.cytador.CytaDor;
import com.cytador.geom.GlintColor;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FastColor;

/**
 * Réécrit à la volée les vraies textures du « vitrail » vanilla (le voile arc-en-ciel qui
 * recouvre les objets enchantés) à partir des réglages du glint (saturation, luminosité, teinte).
 *
 * <p>Désactivé : on rétablit les textures d'origine. Activé : on charge le PNG vanilla, on le
 * recolore en place via {@link GlintColor#apply}, et on le ré-enregistre sous le même
 * {@link ResourceLocation}.
 */
public final class GlintTexture {

    /**
     * The three glint textures the game binds. Each is re-registered under its own location, so
     * anything that looks that location up in the TextureManager gets the recolored image.
     */
    private static final ResourceLocation[] VANILLA = {
            ResourceLocation.withDefaultNamespace("textures/misc/enchanted_glint_item.png"),
            ResourceLocation.withDefaultNamespace("textures/misc/enchanted_glint_entity.png"),
            ResourceLocation.withDefaultNamespace("textures/misc/enchanted_glint_armor.png"),
    };

    /** Pose du glint ; {@code applied == null} = jamais appliquée ou invalidée. */
    private record State(boolean on, float saturation, float brightness, float hue) {}

    /**
     * Null means no pose is in place. It forces a rebuild and also lets the next sync skip the 120
     * ms throttle, so a resource reload is recolored at once.
     */
    private static State applied = null;
    /** Horodatage de la dernière reconstruction (ms). Sert à limiter la fréquence de rebuild (voir {@link #sync}). */
    private static long lastBuild = 0L;

    /**
     * Intervalle minimal entre deux reconstructions de la texture. Chaque changement de pose du glint
     * recolore et ré-enregistre tout le « vitrail » sur le GPU (coûteux) : sans ce seuil, aligner un
     * curseur de réglage provoquerait un gel à chaque cran. On laisse ~1 rebuild passer toutes les
     * 120 ms.
     */
    private static final long MIN_INTERVAL_MS = 120L;

    private GlintTexture() {}

    /** Force une reconstruction au prochain {@link #sync()} (ex. au rechargement des ressources). */
    public static void invalidate() {
        applied = null;
    }

    /**
     * Recolore le « vitrail » seulement si la pose glint a changé depuis la dernière reconstruction.
     */
    public static void sync() {
        State want = new State(OutlineConfig.vibrantGlint, OutlineConfig.glintSaturation,
                OutlineConfig.glintBrightness, OutlineConfig.glintHue);
        // Record equality compares all four components, floats by Float.compare, so any slider
        // change, however small, counts as a new pose.
        if (want.equals(applied)) return;
        // Limite la cadence de rebuild : si on vient de reconstruire, on diffère (un appel suivant
        // rattrapera). Évite que jouer avec un curseur ne déclenche un rebuild coûteux à chaque cran.
        long now = net.minecraft.Util.getMillis();
        // A throttled call is dropped, not queued. The final slider value only lands if sync is
        // called again once 120 ms have passed.
        if (applied != null && now - lastBuild < MIN_INTERVAL_MS) return;
        // Stamped before building, so a failed build still delays the next attempt by the full
        // interval.
        lastBuild = now;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        TextureManager tm = mc.getTextureManager();
        if (tm == null) return;

        try {
            for (int i = 0; i < VANILLA.length; i++) {
                if (!want.on) {
                    // Retour au vitrail d'origine.
                    tm.register(VANILLA[i], new SimpleTexture(VANILLA[i]));
                    continue;
                }
                NativeImage img = load(VANILLA[i]);
                if (img == null) {
                    // Restores vanilla rather than leaving an earlier recolored image under this
                    // location.
                    tm.register(VANILLA[i], new SimpleTexture(VANILLA[i])); // au moins restaurer
                    continue;
                }
                boolean handedOver = false;
                try {
                    bake(img, want.saturation, want.brightness, want.hue);
                    tm.register(VANILLA[i], new DynamicTexture(img)); // DynamicTexture possède → ne pas fermer
                    handedOver = true;
                } finally {
                    if (!handedOver) img.close(); // en cas d'échec de recolorisation / d'enregistrement
                }
            }
            // Set only once all three textures are done. An exception partway leaves it unchanged
            // so a later sync retries, even though some textures may already have been replaced.
            applied = want;
            CytaDor.LOGGER.info("AS-Outline: glint {} pose.", want.on
                    ? "du mod (sat " + want.saturation + ", lum " + want.brightness + ", teinte " + want.hue + ")"
                    : "vanilla");
        } catch (Throwable t) {
            // Throwable is caught so a failed build never propagates to the caller of sync.
            CytaDor.LOGGER.warn("AS-Outline: fabrication de la texture de glint échouée: {}", t.toString());
        }
    }

    /** Lit une ressource PNG en mémoire (format NativeImage, ordre de pixel ABGR). */
    private static NativeImage load(ResourceLocation loc) {
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(loc);
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().open()) {
                return NativeImage.read(in);
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: lecture de {} échouée: {}", loc, t.toString());
            return null;
        }
    }

    /** Recolore chaque pixel via {@link GlintColor#apply}. */
    private static void bake(NativeImage img, float saturation, float brightness, float hue) {
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int abgr = img.getPixelRGBA(x, y); // NativeImage : alpha<<24 | blue<<16 | green<<8 | red
                // NativeImage packs ABGR but GlintColor.apply is given ARGB. Opaque pure red is
                // 0xFF0000FF here and becomes 0xFFFF0000 after reordering. The result is swapped
                // back the same way before writing.
                int argb = GlintColor.apply(
                        FastColor.ARGB32.color(FastColor.ABGR32.alpha(abgr), FastColor.ABGR32.red(abgr),
                                FastColor.ABGR32.green(abgr), FastColor.ABGR32.blue(abgr)),
                        saturation, brightness, hue);
                img.setPixelRGBA(x, y, FastColor.ABGR32.color(FastColor.ARGB32.alpha(argb),
                        FastColor.ARGB32.blue(argb), FastColor.ARGB32.green(argb), FastColor.ARGB32.red(argb)));
            }
        }
    }
}
