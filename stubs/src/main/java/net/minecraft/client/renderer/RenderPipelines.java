// Stand-in for net.minecraft.client.renderer.RenderPipelines (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.resources.Identifier;

/** The game's pipelines and snippets that the build starts from. */
public final class RenderPipelines {
    private RenderPipelines() {
    }

    /** Full-screen passes: three vertices made in the vertex shader, no vertex buffer, no culling. */
    public static final RenderPipeline.Snippet POST_PROCESSING_SNIPPET = RenderPipeline.builder()
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .buildSnippet();

    /** Particle quads: particle shaders, atlas + lightmap samplers, translucent. */
    public static final RenderPipeline.Snippet PARTICLE_SNIPPET = RenderPipeline.builder()
            .withVertexShader(Identifier.withDefaultNamespace("core/particle"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/particle"))
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayout.builder().withSampler("Sampler0").withSampler("Sampler2").build())
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .buildSnippet();

    /** The plain translucent particle pipeline. */
    public static final RenderPipeline TRANSLUCENT_PARTICLE = RenderPipeline.builder(PARTICLE_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/translucent_particle"))
            .build();

    /** Item geometry cut out of the items atlas: no blending. */
    public static final RenderPipeline ITEM_CUTOUT = cutout("pipeline/item_cutout");

    /** Entity models cut out of their texture: no blending (the stand-in's player body is drawn with it). */
    public static final RenderPipeline ENTITY_CUTOUT = cutout("pipeline/entity_cutout");

    private static RenderPipeline cutout(String location) {
        return RenderPipeline.builder()
                .withLocation(Identifier.withDefaultNamespace(location))
                .withVertexShader(Identifier.withDefaultNamespace("core/entity"))
                .withFragmentShader(Identifier.withDefaultNamespace("core/entity"))
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayout.builder().withSampler("Sampler0").build())
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build();
    }

    /** The enchantment glint drawn over item geometry: additive, depth tested, no depth write. */
    public static final RenderPipeline GLINT = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/glint"))
            .withVertexShader(Identifier.withDefaultNamespace("core/glint"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/glint"))
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayout.builder().withSampler("Sampler0").build())
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .build();
}
