/*
 * Builds and caches the pipelines, render types and particle layers used to draw glow runes. Two
 * pipelines are built from the vanilla particle snippet: one blends additively, the other with
 * translucent alpha-over. typeMain picks an additive type by atlas and by output target. While
 * GlowEnchantParticle.renderGlowPass is set it targets the glow framebuffer; under an active
 * shader pack it targets the runes framebuffer; otherwise it targets the main target. Each target
 * has its own concurrent cache, so a type is built at most once per atlas and target. In-hand
 * translucent layers are cached per atlas the same way.
 */
package com.cytador.client.particle;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.fb.HandParticleFramebuffer;
import com.cytador.client.fb.ParticleGlowFramebuffer;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public final class GlowLayers {

    /**
     * Static holder only; never instantiated.
     */
    private GlowLayers() {}



    // Pipeline de particules main : test de profondeur toujours passant, sans écriture de profondeur.
    private static RenderPipeline handPipeline(String name, BlendFunction blend) {
        // ALWAYS_PASS with depth writes off lets hand runes draw over whatever the target already
        // holds and leaves its depth buffer unchanged.
        return RenderPipeline.builder(RenderPipelines.PARTICLE_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("astoutline", name))
                .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                .withColorTargetState(new ColorTargetState(blend))
                .build();
    }

    /**
     * SRC_ALPHA, ONE on both colour and alpha adds the source, scaled by its alpha, onto the
     * target. Overlapping runes therefore brighten, and a fully faded rune with alpha 0 adds
     * nothing.
     */
    private static final RenderPipeline HAND_ADDITIVE = handPipeline(
            "particle_hand_additive",
            new BlendFunction(
                    BlendFactor.SRC_ALPHA, BlendFactor.ONE,
                    BlendFactor.SRC_ALPHA, BlendFactor.ONE));

    // Variante alpha-over (translucide) au lieu de l'additif.
    private static final RenderPipeline HAND_NORMAL = handPipeline(
            "particle_hand_normal",
            BlendFunction.TRANSLUCENT);

    /** Cible de sortie : FBO des runes. */
    private static final OutputTarget FB_RUNES = new OutputTarget(
            "astoutline_runes_fb", () -> HandParticleFramebuffer.get().target());

    /** RenderTypes additifs par atlas, un cache par cible de sortie (FBO runes, écran). */
    private static final Map<Identifier, RenderType> TYPES_FB = new ConcurrentHashMap<>();
    /**
     * The output target is fixed inside the creation lambda, so each map must only ever hold types
     * for its own target.
     */
    private static final Map<Identifier, RenderType> TYPES_ECRAN = new ConcurrentHashMap<>();

    /** Cible de sortie de la passe glow. */
    private static final OutputTarget FB_GLOW = new OutputTarget(
            "astoutline_runes_glow", () -> ParticleGlowFramebuffer.get().target());
    private static final Map<Identifier, RenderType> TYPES_GLOW = new ConcurrentHashMap<>();

    /** RenderType additif pour l'atlas donné : cible glow pendant la passe glow, FBO runes sous
     *  shaderpack, sinon l'écran principal. */
    public static RenderType typeMain(Identifier atlas) {
        // Both flags are read on every call, and the glow pass takes precedence: with glow and
        // shader pack both true, the result uses TYPES_GLOW, the prefix glow_ and FB_GLOW.
        final boolean glow = GlowEnchantParticle.renderGlowPass;
        final boolean fb = IrisCompat.isShaderPackActive();
        final Map<Identifier, RenderType> tbl = glow ? TYPES_GLOW : fb ? TYPES_FB : TYPES_ECRAN;
        final String nom = glow ? "glow_" : fb ? "fb_" : "ecran_";
        final OutputTarget out = glow ? FB_GLOW : fb ? FB_RUNES : OutputTarget.MAIN_TARGET;
        // A null atlas falls back to the particles atlas. The type name joins the prefix with the
        // atlas path, slashes turned to underscores: an atlas path a/b under the fb_ prefix gives
        // astoutline_runes_fb_a_b.
        return tbl.computeIfAbsent(atlas != null ? atlas : TextureAtlas.LOCATION_PARTICLES,
                a -> RenderType.create("astoutline_runes_" + nom + a.getPath().replace('/', '_'),
                        RenderSetup.builder(HAND_ADDITIVE)
                                .withTexture("Sampler0", a)
                                .useLightmap()
                                .setOutputTarget(out)
                                .createRenderSetup()));
    }

    /** Layer « en-main » additif sur l'atlas des particules. */
    public static final SingleQuadParticle.Layer HAND = new SingleQuadParticle.Layer(
            true, TextureAtlas.LOCATION_PARTICLES, HAND_ADDITIVE);

    /** Layers translucides en-main, un par atlas. */
    private static final Map<Identifier, SingleQuadParticle.Layer> HAND_IP = new ConcurrentHashMap<>();
    /**
     * Returns the map's live values view, so layers created later through handIp show up in it.
     */
    public static Collection<SingleQuadParticle.Layer> handIpLayers() { return HAND_IP.values(); }
    public static SingleQuadParticle.Layer handIp(Identifier atlas) {
        // The first call for an atlas creates a layer on the translucent HAND_NORMAL pipeline;
        // later calls reuse that same instance.
        return HAND_IP.computeIfAbsent(atlas, a -> new SingleQuadParticle.Layer(
                true, a, HAND_NORMAL));
    }

    /** Layer monde correspondant au sprite. */
    public static SingleQuadParticle.Layer worldIp(TextureAtlasSprite sprite) {
        // World runes get no custom pipeline; the layer comes from the vanilla per-sprite lookup.
        return SingleQuadParticle.Layer.bySprite(sprite);
    }
}
