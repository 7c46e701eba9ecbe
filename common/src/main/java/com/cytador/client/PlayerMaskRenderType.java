package com.cytador.client;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.cytador.client.fb.PlayerMaskFramebuffer;

import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/**
 * RenderType dedies au masque joueur : ils ecrivent dans le framebuffer de
 * masque ({@link PlayerMaskFramebuffer}) au lieu de la cible principale.
 */
public final class PlayerMaskRenderType {

    private PlayerMaskRenderType() {}

    // Cible de sortie personnalisee : pointe le tampon de masque.
    private static final OutputTarget MASK_FB_TARGET =
            new OutputTarget("astoutline_mask_fb_target",
                    () -> PlayerMaskFramebuffer.get().target());

    // Pipeline du masque : quads au format ENTITY, culling actif, test de
    // profondeur ALWAYS_PASS et sans ecriture de profondeur.
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("astoutline", "player_mask"))
            .withVertexShader(Identifier.fromNamespaceAndPath("astoutline", "core/player_mask"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("astoutline", "core/player_mask"))
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(true)
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
            // Sortie RGBA8, tous les canaux ecrits.
            .withColorTargetState(new ColorTargetState(
                    Optional.empty(), GpuFormat.RGBA8_UNORM, 15))
            .build();

    /**
     * Static fields initialise in textual order. PIPELINE and MASK_FB_TARGET must therefore stay
     * above MASK and MASK_AUX, or build() would read null.
     */
    private static RenderType build(String name) {
        // Each call creates a new RenderType over the same pipeline and target, so MASK and
        // MASK_AUX differ only in name and identity. The pipeline uses ALWAYS_PASS with no depth
        // write, so the mask covers regardless of scene depth. Colour write mask 15 writes all
        // four RGBA channels. MASK_FB_TARGET is a supplier, so PlayerMaskFramebuffer.get() is
        // evaluated when the target is used, not when this class loads.
        return RenderType.create(name,
                RenderSetup.builder(PIPELINE)
                        .setOutputTarget(MASK_FB_TARGET)
                        .createRenderSetup());
    }

    /** RenderType qui ecrit le masque. */
    public static final RenderType MASK = build("astoutline_player_mask");

    /**
     * Variante auxiliaire : meme pipeline et meme cible que {@link #MASK},
     * mais un objet RenderType distinct.
     */
    public static final RenderType MASK_AUX = build("astoutline_player_mask_aux");

    // Pipeline du masque items : meme sortie et meme etat de profondeur que
    // {@link #PIPELINE}, avec en plus un sampler pour l'atlas items.
    private static final RenderPipeline PIPELINE_ITEM = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("astoutline", "player_mask_item"))
            .withVertexShader(Identifier.fromNamespaceAndPath("astoutline", "core/player_mask_item"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("astoutline", "core/player_mask_item"))
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayout.builder().withSampler("Sampler0").build())
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(true)
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
            .withColorTargetState(new ColorTargetState(
                    Optional.empty(), GpuFormat.RGBA8_UNORM, 15))
            .build();

    /** RenderType qui ecrit le masque pour les items (sampler atlas items). */
    public static final RenderType ITEM_MASK = RenderType.create(
            "astoutline_player_mask_item",
            RenderSetup.builder(PIPELINE_ITEM)
                    .withTexture("Sampler0", TextureAtlas.LOCATION_ITEMS)
                    .setOutputTarget(MASK_FB_TARGET)
                    .createRenderSetup());
}
