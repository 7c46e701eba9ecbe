/*
 * Keeps the ten shader programs of the outline rendering as static fields and rebuilds them on
 * each resource reload. reloadAll first clears caches held by other rendering classes, then calls
 * load once per shader. load builds each ShaderInstance from the resource provider, hands it to
 * the registrar and only then stores it in its field. Renderers read the current instance through
 * the static getters, so a getter returns null until its shader has loaded once.
 */
package com.cytador.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.cytador.CytaDor;
import com.cytador.client.color.ChameleonColor;
import com.cytador.client.compat.InventoryParticlesCompat;
import com.cytador.client.contour.ItemContour;
import com.cytador.client.particle.HeldItemShapeSampler;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * Détient les instances des shaders du mod.
 */
public final class OutlineShaders {

    private OutlineShaders() {}

    /**
     * Each field is written only by its assign lambda in reloadAll. A failed load leaves the field
     * holding whatever it held before.
     */
    private static ShaderInstance silhouetteShader;
    private static ShaderInstance silhouetteSolidShader;
    private static ShaderInstance silhouetteSolidCutoutShader;
    private static ShaderInstance silhouetteDenoiseShader;
    private static ShaderInstance dilateHShader;
    private static ShaderInstance dilateVShader;
    private static ShaderInstance playerMaskShader;
    private static ShaderInstance particleGlowShader;
    private static ShaderInstance viewDepthShader;
    private static ShaderInstance viewDepthItemShader;

    public static ShaderInstance silhouette()   { return silhouetteShader; }
    public static ShaderInstance silhouetteSolid() { return silhouetteSolidShader; }
    public static ShaderInstance silhouetteSolidCutout() { return silhouetteSolidCutoutShader; }
    public static ShaderInstance silhouetteDenoise() { return silhouetteDenoiseShader; }
    /** Dilatation horizontale. */
    public static ShaderInstance dilateH()      { return dilateHShader; }
    /** Dilatation verticale. */
    public static ShaderInstance dilateV()      { return dilateVShader; }
    public static ShaderInstance playerMask()     { return playerMaskShader; }
    public static ShaderInstance particleGlow() { return particleGlowShader; }
    public static ShaderInstance viewDepth()        { return viewDepthShader; }
    public static ShaderInstance viewDepthItem()    { return viewDepthItemShader; }

    /**
     * Prepended to every shader name, so rendertype_dilate_h is looked up as
     * astoutline_rendertype_dilate_h.
     */
    private static final String SHADER_PREFIX = "astoutline_";

    /**
     * Vide les caches dépendant des ressources puis charge tous les shaders du mod,
     * chacun étant transmis à {@code registrar}.
     */
    public static void reloadAll(ResourceProvider provider, Consumer<ShaderInstance> registrar) {
        // These five calls run first and unconditionally, so the caches are emptied even when one
        // or more shaders below fail to load.
        DeferredSilhouette.invalidateMeshCache();
        ChameleonColor.invalidate();
        HeldItemShapeSampler.invalidate();
        InventoryParticlesCompat.invalidate();
        ItemContour.clearCache();

        // The silhouette, player mask and view depth shaders are built for the entity vertex
        // format. The denoise, dilate and glow shaders take position plus texture coordinates, and
        // the format passed here is the one the ShaderInstance is built for.
        load(provider, registrar, "rendertype_silhouette", DefaultVertexFormat.NEW_ENTITY, s -> silhouetteShader = s);
        load(provider, registrar, "rendertype_silhouette_solid", DefaultVertexFormat.NEW_ENTITY, s -> silhouetteSolidShader = s);
        load(provider, registrar, "rendertype_silhouette_solid_cutout", DefaultVertexFormat.NEW_ENTITY, s -> silhouetteSolidCutoutShader = s);
        load(provider, registrar, "rendertype_silhouette_denoise", DefaultVertexFormat.POSITION_TEX, s -> silhouetteDenoiseShader = s);
        load(provider, registrar, "rendertype_dilate_h", DefaultVertexFormat.POSITION_TEX, s -> dilateHShader = s);
        load(provider, registrar, "rendertype_dilate_v", DefaultVertexFormat.POSITION_TEX, s -> dilateVShader = s);
        load(provider, registrar, "rendertype_player_mask", DefaultVertexFormat.NEW_ENTITY, s -> playerMaskShader = s);
        load(provider, registrar, "rendertype_particle_glow", DefaultVertexFormat.POSITION_TEX, s -> particleGlowShader = s);
        load(provider, registrar, "rendertype_viewdepth", DefaultVertexFormat.NEW_ENTITY, s -> viewDepthShader = s);
        load(provider, registrar, "rendertype_viewdepth_item", DefaultVertexFormat.NEW_ENTITY, s -> viewDepthItemShader = s);
    }

    private static void load(ResourceProvider provider, Consumer<ShaderInstance> registrar,
                             String name, VertexFormat format, Consumer<ShaderInstance> assign) {
        // Construction and registration share one try block. An IOException or RuntimeException
        // from either is logged with the full name and swallowed, so one broken shader does not
        // stop the others from loading.
        try {
            var shader = new ShaderInstance(provider, SHADER_PREFIX + name, format);
            // The registrar is called before assign, so if it throws, the field is not updated and
            // keeps its previous shader.
            registrar.accept(shader);
            assign.accept(shader);
            // The log drops the rendertype_ part, so rendertype_viewdepth_item is logged as
            // viewdepth_item.
            CytaDor.LOGGER.info("AS-Outline: {} shader chargé", name.replace("rendertype_", ""));
        } catch (IOException | RuntimeException e) {
            CytaDor.LOGGER.error("AS-Outline: échec du shader {}", name, e);
        }
    }
}
