package com.cytador.client.contour;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.CytaDor;
import com.cytador.client.compat.IrisCompat;
import com.cytador.geom.Occupancy;
import com.cytador.geom.Tracer;
import com.cytador.mixin.SpriteContentsAccessor;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * Contour mesh for items / hand-held models.
 *
 * <p>For flat item sprites it traces the sprite's alpha into a band around the generated
 * item-plate depth (z in {@code [0.46875, 0.53125]}, widened by {@code INSET} on both sides).
 * For model quads it traces the per-quad geometry, falling back to an occupancy trace.
 *
 * <p>Contour meshes are cached ({@link #CACHE}, {@link #QUAD_CACHE}) and replayed via
 * {@link #emit}. All caches are cleared by {@link #clearCache()}.
 */
public final class ItemContour {
    private ItemContour() {}

    // Depth of Minecraft's generated item plate; the traced band extends INSET beyond it on both sides.
    private static final float ITEM_FRONT = 0.53125f;
    /**
     * The plate spans 0.53125 − 0.46875 = 0.0625, one sixteenth of a block; the same bounds appear
     * as PLATE_Z0 and PLATE_Z1 in ModelQuads.
     */
    private static final float ITEM_BACK  = 0.46875f;
    /** Shared pad thickness for the contour shells. */
    static final float Z_PAD = 0.00125f;
    /**
     * With INSET equal to Z_PAD, the traced sprite band runs from 0.4675 to 0.5325.
     */
    private static final float INSET = Z_PAD;

    /** Pixels with alpha above this count as solid. */
    private static final int ALPHA_MIN = 16;

    // Keyed by SpriteContents identity.
    // VALUE = contour positions; EMPTY array = failed/empty (so misses aren't retried).
    private static final Map<SpriteContents, float[]> CACHE = new IdentityHashMap<>();
    // The cached meshes are built at a specific thickness; when it changes they are all stale
    // and get cleared so the next build uses the new thickness.
    private static float cachedThickness = Float.NaN;

    /** Pipeline drawing the contour as position/color quads; the depth-only variant writes depth but no color. */
    private static RenderPipeline contourPipeline(String name, boolean writeColor) {
        // The color variant blends translucently and writes all four channels (mask 15). The depth
        // variant writes depth and no color channels (mask 0). Both test GREATER_THAN_OR_EQUAL and
        // draw back faces, since culling is off.
        return RenderPipeline.builder(new RenderPipeline.Snippet[0])
                .withLocation(Identifier.fromNamespaceAndPath("astoutline", name))
                .withVertexShader(Identifier.withDefaultNamespace("core/position_color"))
                .withFragmentShader(Identifier.withDefaultNamespace("core/position_color"))
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, !writeColor))
                .withColorTargetState(new ColorTargetState(writeColor ? Optional.of(BlendFunction.TRANSLUCENT)
                : Optional.empty(), GpuFormat.RGBA8_UNORM, writeColor ? 15 : 0)).build();
    }

    /**
     * These are initialized before the static block runs, because static initializers execute in
     * textual order and the block reads both fields.
     */
    private static final RenderPipeline PIPE_CONTOUR = contourPipeline("contour", true);
    private static final RenderPipeline PIPE_CONTOUR_DEPTH = contourPipeline("contour_depth", false);
    public static final RenderType CONTOUR;
    public static final RenderType CONTOUR_DEPTH;
    public static final RenderType CONTOUR_PACK;
    public static final RenderType CONTOUR_PACK_DEPTH;
    /**
     * This cache is identity-keyed, so a hit needs the very same list instance. That works because
     * ModelQuads.of hands back its cached list for an equal BakedQuad list.
     */
    private static final Map<List<Occupancy.Quad>, float[]> QUAD_CACHE;
    private static final int MAX_QUAD_CACHE = 256;

    static {
        IrisCompat.assignPipeline(PIPE_CONTOUR, "BASIC_COLOR");
        IrisCompat.assignPipeline(PIPE_CONTOUR_DEPTH, "BASIC_COLOR");
        CONTOUR = RenderType.create("astoutline_contour",
                RenderSetup.builder(PIPE_CONTOUR).setOutputTarget(OutputTarget.MAIN_TARGET).createRenderSetup());
        CONTOUR_DEPTH = RenderType.create("astoutline_contour_depth",
                RenderSetup.builder(PIPE_CONTOUR_DEPTH).setOutputTarget(OutputTarget.MAIN_TARGET).createRenderSetup());
        // Pack variants leave the output target unset.
        CONTOUR_PACK = RenderType.create("astoutline_contour_pack",
                RenderSetup.builder(PIPE_CONTOUR).createRenderSetup());
        CONTOUR_PACK_DEPTH = RenderType.create("astoutline_contour_pack_depth",
                RenderSetup.builder(PIPE_CONTOUR_DEPTH).createRenderSetup());
        QUAD_CACHE = new IdentityHashMap<>();
    }

    /** The main-target contour render type. */
    public static RenderType type() {
        return CONTOUR;
    }

    /** Drop all cached contours, including the helper caches. */
    public static void clearCache() { CACHE.clear(); QUAD_CACHE.clear(); ModelQuads.clearCache(); BewlrGeometry.clearCache(); TextureAlpha.clearCache(); }

    /** Invalidate the thickness-dependent contour meshes if the thickness changed. */
    private static void invalidateIfThicknessChanged(float thicknessPx) {
        // cachedThickness starts as NaN, and NaN never compares equal, so the first call always
        // clears and records the thickness. A NaN argument would clear on every call.
        if (thicknessPx == cachedThickness) return;
        CACHE.clear(); QUAD_CACHE.clear();
        cachedThickness = thicknessPx;
    }

    /** Contour verts (4 floats per vertex, as {@link #emit} expects) for a model's quads, or {@code null}. Traced from the quads' geometry + texture alpha, with an occupancy trace as fallback. Cached in {@link #QUAD_CACHE} (empty array = "traced once, none"). */
    public static float[] get(List<Occupancy.Quad> quads, float thicknessPx) {
        if (quads == null || quads.isEmpty()) return null;
        invalidateIfThicknessChanged(thicknessPx);
        float[] cached = QUAD_CACHE.get(quads);
        // An empty array marks a model already tried without result. It returns null without
        // tracing again until the thickness changes or clearCache runs.
        if (cached != null) return cached.length == 0 ? null : cached;

        // The clear runs before the insert, so the cache peaks at 257 entries and the next miss
        // empties it.
        if (QUAD_CACHE.size() > MAX_QUAD_CACHE) QUAD_CACHE.clear(); // coarse bound vs. unbounded growth
        float[] built = null;
        // Catching Throwable means any tracer failure, errors included, falls through to the
        // occupancy fallback rather than propagating to the caller.
        try {
            built = Tracer.fromModel(quads, thicknessPx); // traces per-quad geometry + texture alpha
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: contour 3D build failed for quads: {}", t.toString());
            built = null;
        }
        if (built == null) { // fallback: occupancy tracer
            try {
                Occupancy.Result r = Occupancy.fromQuads(quads, TextureAlpha.SOURCE);
                if (r != null) {
                    built = Tracer.fromOccupancy(r.solid(), r.wMin(), r.wMax(), r.w(), r.h(), r.x0(), r.y0(), r.spanX(), r.spanY(), r.z1(), r.z2(), thicknessPx);
                    Tracer.permute(built, r.flatAxis());
                }
            } catch (Throwable t) {
                CytaDor.LOGGER.warn("AS-Outline: contour build failed for quads: {}", t.toString());
            }
        }
        // A failed trace and an empty one are both stored as a zero-length array.
        QUAD_CACHE.put(quads, built == null ? new float[0] : built);
        return built;
    }

    /** Contour verts for a sprite (alpha-traced), or {@code null}. */
    public static float[] get(TextureAtlasSprite sprite, float thicknessPx) {
        if (sprite == null) return null;
        SpriteContents contents = sprite.contents();
        if (contents == null) return null;
        // Because keys are compared by identity, a new SpriteContents instance misses and is
        // traced afresh; old entries stay until a clear.
        invalidateIfThicknessChanged(thicknessPx);

        float[] cached = CACHE.get(contents);
        if (cached != null) return cached.length == 0 ? null : cached;

        float[] built;
        try { built = build(contents, thicknessPx); }
        catch (Throwable t) { // cached as empty below, so the build isn't retried
            CytaDor.LOGGER.warn("AS-Outline: contour build failed for {}: {}", contents.name(), t.toString());
            built = null;
        }
        CACHE.put(contents, built == null ? new float[0] : built);
        return built;
    }

    /** Contour verts for a {@link BakedQuad} list, via the cached {@link ModelQuads#of} conversion. */
    public static float[] fromBakedQuads(List<BakedQuad> quads, float thicknessPx) {
        if (quads == null) return null;
        return get(ModelQuads.of(quads), thicknessPx);
    }

    // ---------------------------------------------------------------------------------- build

    private static float[] build(SpriteContents c, float thicknessPx) {
        NativeImage img = ((SpriteContentsAccessor) c).cytador$getOriginalImage();
        if (img == null) return null; // no captured image

        int w = c.width(), h = c.height();
        if (w <= 0 || h <= 0) return null;
        // Never read past the captured image's rows.
        int hImg = Math.min(h, img.getHeight());

        // Row-major occupancy: true where alpha exceeds ALPHA_MIN.
        boolean[] solid = new boolean[w * h];
        boolean any = false;
        for (int y = 0; y < hImg; y++)
            for (int x = 0; x < w; x++) {
                // The top byte of the packed pixel is alpha. Alpha must exceed 16, so a value of
                // exactly 16 counts as empty here.
                boolean s = ((img.getPixel(x, y) >>> 24) & 0xFF) > ALPHA_MIN;
                // Row-major index: in a 16-wide sprite, pixel (3, 2) lands at 2 * 16 + 3 = 35.
                solid[y * w + x] = s;
                any |= s;
            }
        // A fully transparent sprite yields null, which get caches as empty.
        if (!any) return null;

        return Tracer.fromOccupancy(solid, w, h, ITEM_BACK - INSET, ITEM_FRONT + INSET, thicknessPx);
    }

    // ---------------------------------------------------------------------------------- emit

    /** Emit cached contour verts: no tracing, just transform + color. */
    public static void emit(float[] v, PoseStack.Pose pose, VertexConsumer vc, int argb) {
        if (v == null) return;
        // The stride is 4 floats per vertex, but only the first three are read as position; a
        // trailing group shorter than 4 is skipped.
        for (int i = 0; i + 4 <= v.length; i += 4)
            vc.addVertex(pose, v[i], v[i + 1], v[i + 2]).setColor(argb);
    }

    /** {@link #emit} but taking a raw {@code Matrix4f}. */
    public static void emitRaw(float[] v, Matrix4f pose, VertexConsumer b, int argb) {
        if (v == null) return;
        for (int i = 0; i + 4 <= v.length; i += 4)
            b.addVertex(pose, v[i], v[i + 1], v[i + 2]).setColor(argb);
    }
}
