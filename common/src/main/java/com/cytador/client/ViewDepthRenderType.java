/*
 * Builds the render types that draw entity-format geometry into two offscreen framebuffers, an
 * item-depth buffer and an occluder buffer, instead of the main target. A shared factory makes two
 * pipelines from the astoutline shaders, one plain and one that samples a texture. A helper pairs
 * the plain pipeline with an output target, and the item occluder type adds the item atlas
 * texture. Every pipeline and render type is created once, during static initialization.
 */
package com.cytador.client;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.cytador.client.fb.ItemDepthFramebuffer;
import com.cytador.client.fb.MobBodyMaskFramebuffer;

import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public final class ViewDepthRenderType {

    private ViewDepthRenderType() {}

    /**
     * The framebuffer target comes from a lambda rather than being captured here, so get() runs
     * each time the lambda is called, not once when this field is built.
     */
    private static final OutputTarget ITEM_FB_TARGET = new OutputTarget(
            "astoutline_itemdepth_fb_target",
            () -> ItemDepthFramebuffer.get().target());
    private static final OutputTarget OCCLUDER_FB_TARGET = new OutputTarget(
            "astoutline_occluder_fb_target",
            () -> MobBodyMaskFramebuffer.get().target());

    /**
     * Passed to both shaders as the MaxDist define; the pipelines are built once, so a new value
     * only takes effect on the next class load.
     */
    private static final float MAX_DIST = 32.0F;

    /**
     * The shader name serves as the pipeline location and as the vertex and fragment shader path
     * under core/. The pipeline uses the entity vertex format, quads and back-face culling. Its
     * depth test passes when the incoming depth is greater than or equal to the stored one, and it
     * writes depth.
     */
    private static RenderPipeline pipeline(String shader, boolean cutout) {
        BindGroupLayout.Builder g = BindGroupLayout.builder();
        // Only cutout pipelines declare Sampler0, so a render type that binds that texture must
        // use a cutout pipeline.
        if (cutout) g.withSampler("Sampler0");
        return RenderPipeline.builder()
                .withShaderDefine("MaxDist", MAX_DIST)
                .withLocation(Identifier.fromNamespaceAndPath("astoutline", shader))
                .withVertexShader(Identifier.fromNamespaceAndPath("astoutline", "core/" + shader))
                .withFragmentShader(Identifier.fromNamespaceAndPath("astoutline", "core/" + shader))
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(g.build())
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(true)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                .withColorTargetState(new ColorTargetState(
                        Optional.empty(),
                        GpuFormat.RGBA8_UNORM,
                        15))
                .build();
    }

    /**
     * These must stay above the render type fields, because static fields initialize in source
     * order and build() reads P_DEPTH; declared below, it would still be null there.
     */
    private static final RenderPipeline P_DEPTH      = pipeline("viewdepth",      false);
    private static final RenderPipeline P_DEPTH_ITEM = pipeline("viewdepth_item", true);

    /**
     * Always uses P_DEPTH, so render types made here declare no sampler and bind no texture.
     */
    private static RenderType build(String name, OutputTarget target) {
        return RenderType.create(name,
                RenderSetup.builder(P_DEPTH).setOutputTarget(target).createRenderSetup());
    }

    public static final RenderType ITEM_DEPTH = build(
            "astoutline_item_depth", ITEM_FB_TARGET);

    public static final RenderType OCCLUDER_DEPTH = build(
            "astoutline_occluder_depth", OCCLUDER_FB_TARGET);

    /**
     * Same pipeline and target as OCCLUDER_DEPTH, but a separate create call with its own name
     * yields a distinct RenderType object.
     */
    public static final RenderType OCCLUDER_DEPTH_AUX = build(
            "astoutline_occluder_depth_aux", OCCLUDER_FB_TARGET);

    /**
     * Uses the cutout pipeline and binds the item atlas to the Sampler0 slot that pipeline
     * declared; output goes to the same occluder framebuffer as OCCLUDER_DEPTH.
     */
    public static final RenderType ITEM_OCCLUDER_DEPTH = RenderType.create(
            "astoutline_item_occluder_depth",
            RenderSetup.builder(P_DEPTH_ITEM)
                    .withTexture("Sampler0", TextureAtlas.LOCATION_ITEMS)
                    .setOutputTarget(OCCLUDER_FB_TARGET)
                    .createRenderSetup());
}
