/*
 * Builds the outline shader programs on each resource reload and keeps them in static fields that
 * the accessors hand to render code. reloadAll first clears the caches held by several client
 * components, then calls load once per shader with its vertex format. load creates the program
 * from the provider, passes it to the sink, then stores it through the assign callback. Before any
 * successful load the accessors return null. A shader that fails is logged, and its field keeps
 * its previous value.
 */
package com.cytador.client;

import com.cytador.CytaDor;
import com.cytador.client.color.ChameleonColor;
import com.cytador.client.compat.InventoryParticlesCompat;
import com.cytador.client.contour.ItemContour;
import com.cytador.client.particle.HeldItemShapeSampler;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_5912;
import net.minecraft.class_5944;

/**
 * Holds the outline core shaders. All of them are reloaded together on resource reload.
 */
public final class OutlineShaders {

    private OutlineShaders() {}

    /**
     * Written only through the assign callbacks in reloadAll and read through the accessors below,
     * so a render call made before the first reload sees null.
     */
    private static class_5944 silhouetteShader;
    private static class_5944 silhouetteSolidShader;
    private static class_5944 silhouetteSolidCutoutShader;
    private static class_5944 silhouetteDenoiseShader;
    private static class_5944 dilateHShader;
    private static class_5944 dilateVShader;
    private static class_5944 playerMaskShader;
    private static class_5944 particleGlowShader;
    private static class_5944 viewDepthShader;
    private static class_5944 viewDepthItemShader;

    public static class_5944 silhouette() { return silhouetteShader; }

    public static class_5944 silhouetteSolid() { return silhouetteSolidShader; }

    public static class_5944 silhouetteSolidCutout() { return silhouetteSolidCutoutShader; }

    public static class_5944 silhouetteDenoise() { return silhouetteDenoiseShader; }

    public static class_5944 dilateH() { return dilateHShader; }

    public static class_5944 dilateV() { return dilateVShader; }

    public static class_5944 playerMask() { return playerMaskShader; }

    public static class_5944 particleGlow() { return particleGlowShader; }

    public static class_5944 viewDepth() { return viewDepthShader; }

    public static class_5944 viewDepthItem() { return viewDepthItemShader; }

    /**
     * Prepended to every requested name, so "rendertype_dilate_h" is created as
     * "astoutline_rendertype_dilate_h".
     */
    private static final String SHADER_PREFIX = "astoutline_";

    public static void reloadAll(class_5912 provider, Consumer<class_5944> sink) {
        // Drop the caches built from the previous resources before reloading the shaders.
        DeferredSilhouette.invalidateMeshCache();
        // All caches are cleared before any shader is built, so none of them survives a reload,
        // even when some shaders then fail.
        ChameleonColor.invalidate();
        HeldItemShapeSampler.invalidate();
        InventoryParticlesCompat.invalidate();
        ItemContour.clearCache();
        // Each load is independent, so one failing shader does not stop the ones after it. The
        // denoise, dilate and particle glow programs use class_290.field_1585, and the rest use
        // class_290.field_1580.
        load(provider, sink, "rendertype_silhouette", class_290.field_1580,
                s -> silhouetteShader = s);
        load(provider, sink, "rendertype_silhouette_solid", class_290.field_1580,
                s -> silhouetteSolidShader = s);
        load(provider, sink, "rendertype_silhouette_solid_cutout", class_290.field_1580,
                s -> silhouetteSolidCutoutShader = s);
        load(provider, sink, "rendertype_silhouette_denoise", class_290.field_1585,
                s -> silhouetteDenoiseShader = s);
        load(provider, sink, "rendertype_dilate_h", class_290.field_1585,
                s -> dilateHShader = s);
        load(provider, sink, "rendertype_dilate_v", class_290.field_1585,
                s -> dilateVShader = s);
        load(provider, sink, "rendertype_player_mask", class_290.field_1580,
                s -> playerMaskShader = s);
        load(provider, sink, "rendertype_particle_glow", class_290.field_1585,
                s -> particleGlowShader = s);
        load(provider, sink, "rendertype_viewdepth", class_290.field_1580,
                s -> viewDepthShader = s);
        load(provider, sink, "rendertype_viewdepth_item", class_290.field_1580,
                s -> viewDepthItemShader = s);
    }

    /**
     * Loads one outline shader, hands it to {@code sink} and stores it via {@code assign};
     * a failure is logged without blocking the reload or the other shaders.
     */
    private static void load(class_5912 provider,
                             Consumer<class_5944> sink, String shaderName,
                             class_293 format,
                             Consumer<class_5944> assign) {
        try {
            class_5944 shader = new class_5944(provider, SHADER_PREFIX + shaderName, format);
            // The sink is called before the assignment. If it throws, the field is not updated and
            // the error is logged.
            sink.accept(shader);
            assign.accept(shader);
            // The logged name drops "rendertype_", so "rendertype_viewdepth_item" appears as
            // "viewdepth_item".
            CytaDor.LOGGER.info("AS-Outline: {} shader charg\u00e9",
                    shaderName.replace("rendertype_", ""));
        } catch (IOException | RuntimeException e) {
            // Only IOException and RuntimeException are caught. An Error still propagates out of
            // reloadAll and skips the remaining shaders.
            CytaDor.LOGGER.error("AS-Outline: \u00e9chec du shader {}", shaderName, e);
        }
    }
}
