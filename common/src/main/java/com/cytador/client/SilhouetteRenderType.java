package com.cytador.client;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.cytador.client.fb.OutlineFramebuffer;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/**
 * RenderType pour la silhouette : rendu dans le framebuffer du contour
 * ({@link OutlineFramebuffer}).
 */
public final class SilhouetteRenderType {

    private SilhouetteRenderType() {}

    // Cible de sortie : pointe le tampon du contour.
    private static final OutputTarget OUR_FB_TARGET =
            new OutputTarget("astoutline_fb_target",
                    () -> OutlineFramebuffer.get().target());

    /**
     * A single sampler layout shared by every textured pipeline here.
     */
    private static final BindGroupLayout SAMPLER0 = BindGroupLayout.builder().withSampler("Sampler0").build();

    /**
     * writeDepth false means depth is only tested with GEQUAL and never written. cull false draws
     * both faces. Write mask 15 writes all RGBA channels.
     */
    private static RenderPipeline pipeline(String shader, boolean writeDepth, boolean cull, BindGroupLayout group) {
        RenderPipeline.Builder b = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("astoutline", shader))
                .withVertexShader(Identifier.fromNamespaceAndPath("astoutline", "core/" + shader))
                .withFragmentShader(Identifier.fromNamespaceAndPath("astoutline", "core/" + shader))
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(cull)
                // GEQUAL ; writeDepth choisit si la profondeur est ecrite ou seulement testee.
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, writeDepth))
                .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15));
        // The optional group is appended after DYNAMIC_TRANSFORMS and PROJECTION, keeping it third
        // in the layout order.
        if (group != null) b.withBindGroupLayout(group);
        return b.build();
    }

    // Silhouette avec sampler (atlas) : sans ecriture de profondeur / avec ecriture de profondeur.
    private static final RenderPipeline P_SILHOUETTE = pipeline("silhouette", false, true, SAMPLER0);
    private static final RenderPipeline P_SILHOUETTE_DEPTH = pipeline("silhouette", true, true, SAMPLER0);
    // Silhouette unie, sans sampler : meme variantes de profondeur.
    private static final RenderPipeline P_SOLID = pipeline("silhouette_solid", false, true, null);
    private static final RenderPipeline P_SOLID_DEPTH = pipeline("silhouette_solid", true, true, null);

    /**
     * A null texture binds no sampler, which suits the solid pipelines that declare none.
     */
    private static RenderType world(String name, RenderPipeline p, Identifier texture) {
        RenderSetup.RenderSetupBuilder b = RenderSetup.builder(p).setOutputTarget(OUR_FB_TARGET);
        if (texture != null) b.withTexture("Sampler0", texture);
        return RenderType.create(name, b.createRenderSetup());
    }

    /** Silhouette texturee par l'atlas items, avec test de profondeur et sans ecriture de profondeur. */
    public static final RenderType SILHOUETTE = world("astoutline_silhouette",
            SilhouetteRenderType.P_SILHOUETTE, TextureAtlas.LOCATION_ITEMS);

    /** Silhouette unie, sans ecriture de profondeur. */
    public static final RenderType SILHOUETTE_SOLID = world("astoutline_silhouette_solid",
            SilhouetteRenderType.P_SOLID, null);
    /** Variante auxiliaire de {@link #SILHOUETTE_SOLID} : meme pipeline, objet distinct. Voir {@link PlayerMaskRenderType#MASK_AUX}. */
    public static final RenderType SILHOUETTE_SOLID_AUX = world("astoutline_silhouette_solid_aux",
            SilhouetteRenderType.P_SOLID, null);
    // Variantes "no_depth" : construites sur les pipelines qui ecrivent la profondeur.
    public static final RenderType SILHOUETTE_NO_DEPTH = world("astoutline_silhouette_no_depth",
            SilhouetteRenderType.P_SILHOUETTE_DEPTH, TextureAtlas.LOCATION_ITEMS);
    /**
     * Built on the depth-writing pipelines, so these both test and write depth in the outline
     * target.
     */
    public static final RenderType SILHOUETTE_SOLID_NO_DEPTH = world("astoutline_silhouette_solid_no_depth",
            SilhouetteRenderType.P_SOLID_DEPTH, null);
    public static final RenderType SILHOUETTE_SOLID_AUX_NO_DEPTH = world("astoutline_silhouette_solid_aux_no_depth",
            SilhouetteRenderType.P_SOLID_DEPTH, null);

    // Pipeline cutout texture : culling desactive, ecriture de profondeur active, sampler.
    private static final RenderPipeline P_CUTOUT = pipelineCutout();

    /**
     * Culling is off so both faces are drawn. Depth is written and the Sampler0 texture is bound.
     */
    private static RenderPipeline pipelineCutout() {
        return pipeline("silhouette_solid_cutout", true, false, SAMPLER0);
    }

    /**
     * Entries are never evicted; the cache grows to at most four types per distinct texture.
     */
    private static final Map<String, RenderType> TEXTURED_CACHE = new ConcurrentHashMap<>();

    /**
     * Gives every created type a unique name, because different textures share the same pipeline.
     */
    private static final AtomicInteger TEXTURED_ID = new AtomicInteger();

    /** RenderType cutout pour une texture donnee, mis en cache par texture et par variante. */
    public static RenderType solidTextured(Identifier tex, boolean noDepth, boolean aux) {
        // Example key: "minecraft:block/stone|nd|b". noDepth and aux only make the key distinct;
        // every entry is built on P_CUTOUT, so the variants differ only as separate RenderType
        // objects.
        String key = tex + "|" + (noDepth ? "nd" : "d") + "|" + (aux ? "a" : "b");
        // computeIfAbsent creates at most one RenderType per key, and the counter advances only
        // when a type is actually created.
        return TEXTURED_CACHE.computeIfAbsent(key, k -> RenderType.create(
                "astoutline_sil_cutout_" + TEXTURED_ID.getAndIncrement(),
                RenderSetup.builder(P_CUTOUT).withTexture("Sampler0", tex)
                        .setOutputTarget(OUR_FB_TARGET).createRenderSetup()));
    }
}
