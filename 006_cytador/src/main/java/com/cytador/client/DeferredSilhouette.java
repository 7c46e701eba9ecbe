package com.cytador.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.cytador.CytaDor;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.fb.ItemDepthFramebuffer;
import com.cytador.client.fb.MobBodyMaskFramebuffer;
import com.cytador.client.fb.OutlineFramebuffer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.FastColor;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * Collects item silhouette submissions and flushes them later, grouped by
 * projection, into the outline framebuffer. World items can additionally be
 * written into the item depth buffer, and first-person models can be rendered
 * as mob body-mask occluders.
 */
public final class DeferredSilhouette {

    private DeferredSilhouette() {}

    private static final RandomSource RBO_RANDOM = RandomSource.create();
    private static final long RBO_QUAD_SEED = 42L;
    private static final Direction[] RBO_DIRECTIONS = Direction.values();

    private static final class Entry {
        final BakedModel model;
        final Matrix4f modelView;
        final Matrix4f proj;
        final float scale;
        final int light;
        // Set only for BEWLR replay entries; null for baked-model entries.
        final ItemReplay bewlr;
        final ItemStack bewlrStack;
        final ItemDisplayContext bewlrContext;
        final int bewlrOverlay;

        Entry(BakedModel model, Matrix4f modelView, Matrix4f proj, float scale, int light,
                float colR, float colG, float colB) {
            this.model = model;
            this.modelView = modelView;
            this.proj = proj;
            this.scale = scale;
            this.light = light;
            this.colR = colR;
            this.colG = colG;
            this.colB = colB;
            this.bewlr = null;
            this.bewlrStack = null;
            this.bewlrContext = null;
            this.bewlrOverlay = 0;
        }

        // BEWLR entry: no baked model, full alpha.
        Entry(ItemReplay bewlr, ItemStack stack, ItemDisplayContext ctx, Matrix4f modelView,
                Matrix4f proj, int light, int overlay, float colR, float colG, float colB) {
            this.model = null;
            this.modelView = modelView;
            this.proj = proj;
            this.scale = 1f;
            this.light = light;
            this.bewlr = bewlr;
            this.bewlrStack = stack;
            this.bewlrContext = ctx;
            this.bewlrOverlay = overlay;
            this.colR = colR;
            this.colG = colG;
            this.colB = colB;
        }

        // Tint multipliers; (1f,1f,1f) leaves colours unchanged.
        final float colR;
        final float colG;
        final float colB;
    }

    // First-person and world entries are flushed separately via flushFp/flushWorld.
    private static final List<Entry> FP_ENTRIES = new ArrayList<>();
    private static final List<Entry> WORLD_ENTRIES = new ArrayList<>();
    // Extra first-person models rendered only as mob body-mask occluders.
    private static final List<Entry> FP_OCCLUDER_ENTRIES = new ArrayList<>();
    // Dedicated buffer source for the item depth pass.
    private static final ByteBufferBuilder ITEM_DEPTH_BYTES = new ByteBufferBuilder(256 * 2048);
    private static final MultiBufferSource.BufferSource ITEM_DEPTH_BS =
            MultiBufferSource.immediate(ITEM_DEPTH_BYTES);

    // Reused buffer source for silhouette geometry.
    private static final ByteBufferBuilder SILHOUETTE_BYTES = new ByteBufferBuilder(256 * 2048);
    private static final MultiBufferSource.BufferSource SILHOUETTE_BS =
            MultiBufferSource.immediate(SILHOUETTE_BYTES);
    // Reused pose for emitting entries.
    private static final PoseStack SCRATCH_POSE = new PoseStack();

    /** Projection of the last entry of the most recently flushed group, or
     *  null if that group was empty. */
    public static Matrix4f lastFpProj;

    /**
     * Queue a capture for later flush.
     *
     * @param scale alpha multiplier in {@code [0, 1]}.
     * @param colR,colG,colB tint components; (1f,1f,1f) is identity.
     */
    public static void add(BakedModel model, Matrix4f modelView, Matrix4f proj,
                           float scale, int light, boolean firstPerson,
                           float colR, float colG, float colB) {
        if (firstPerson) {
            // Only the most recent first-person entry is kept.
            FP_ENTRIES.clear();
        }
        (firstPerson ? FP_ENTRIES : WORLD_ENTRIES)
                .add(new Entry(model, modelView, proj, scale, light, colR, colG, colB));
    }

    /**
     * Queue a first-person model that is rendered only as a mob body-mask
     * occluder.
     */
    public static void addFpOccluder(BakedModel model, Matrix4f modelView, Matrix4f proj,
                                     float scale, int light) {
        FP_OCCLUDER_ENTRIES.add(new Entry(model, modelView, proj, scale, light, 1f, 1f, 1f));
    }

    /**
     * Queue a BEWLR capture for later replay.
     */
    public static void addBewlr(ItemReplay bewlr,
                                ItemStack stack,
                                ItemDisplayContext ctx,
                                Matrix4f modelView,
                                Matrix4f proj,
                                int light,
                                int overlay,
                                boolean firstPerson,
                                float colR, float colG, float colB) {
        if (firstPerson) FP_ENTRIES.clear();
        (firstPerson ? FP_ENTRIES : WORLD_ENTRIES)
                .add(new Entry(bewlr, stack, ctx, modelView, proj, light, overlay, colR, colG, colB));
    }

    public static boolean hasAny() {
        return !FP_ENTRIES.isEmpty() || !WORLD_ENTRIES.isEmpty();
    }

    /**
     * Flush queued world entries into the outline framebuffer; also writes
     * item depth when mob body occlusion is enabled.
     *
     * @return true if the entries were flushed.
     */
    public static boolean flushWorld() {
        rbRecordProj(WORLD_ENTRIES);
        return flushGroup(WORLD_ENTRIES, OutlineConfig.enabled && OutlineConfig.mobBodyOcclusion);
    }

    /**
     * Clears the item depth framebuffer and renders the queued world item
     * models into it. Only the clear is done when Iris deferred outlines are
     * in use.
     */
    public static void renderWorldItemDepth() {
        if (!OutlineConfig.enabled || !OutlineConfig.mobBodyOcclusion) return;
        long rbT0 = PerfProbe.start();
        Minecraft mc = Minecraft.getInstance();
        try {
        ItemDepthFramebuffer.get().clearAndBind();
        mc.getMainRenderTarget().bindWrite(false);
        if (IrisCompat.useDeferredOutline()) return;
        if (WORLD_ENTRIES.isEmpty()) return;

        // Save the global projection and model-view; restored below.
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();
        try {
            mvStack.identity();
            RenderSystem.applyModelViewMatrix();
            Matrix4f curProj = null;
            boolean pending = false;
            for (Entry e : WORLD_ENTRIES) {
                if (e.model == null) continue; // BEWLR entries have no baked model
                if (curProj == null || (e.proj != curProj && !e.proj.equals(curProj))) {
                    if (pending) {
                        // Draw vertices queued under the previous projection first.
                        ITEM_DEPTH_BS.endBatch(ViewDepthRenderType.ITEM_DEPTH);
                        pending = false;
                    }
                    RenderSystem.setProjectionMatrix(e.proj, VertexSorting.DISTANCE_TO_ORIGIN);
                    curProj = e.proj;
                }
                SCRATCH_POSE.last().pose().set(e.modelView);
                var vc = ITEM_DEPTH_BS.getBuffer(ViewDepthRenderType.ITEM_DEPTH);
                emitQuads(e.model, SCRATCH_POSE.last(), vc, e.scale, e.light, e.colR, e.colG, e.colB);
                pending = true;
            }
            if (pending) ITEM_DEPTH_BS.endBatch(ViewDepthRenderType.ITEM_DEPTH);
        } finally {
            mvStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, VertexSorting.DISTANCE_TO_ORIGIN);
            mc.getMainRenderTarget().bindWrite(false);
        }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: item depth render failed: {}", t.toString());
        } finally {
            PerfProbe.end(PerfProbe.Slot.ITEM_DEPTH, rbT0);
        }
    }

    /** Remember the flushed group's last projection. Runs even when the
     *  framebuffer is unavailable. */
    private static void rbRecordProj(List<Entry> entries) {
        lastFpProj = entries.isEmpty() ? null : new Matrix4f(entries.get(entries.size() - 1).proj);
    }

    /**
     * Flush queued first-person entries into the outline framebuffer
     * (without item depth).
     *
     * @return true if the entries were flushed.
     */
    public static boolean flushFp() {
        rbRecordProj(FP_ENTRIES);
        return flushGroup(FP_ENTRIES, false);
    }

    /**
     * Render the queued first-person entries and the extra occluder entries
     * as mob body-mask occluders, then mark the mask filled. The occluder
     * queue is always cleared.
     *
     * @return true if anything was rendered.
     */
    public static boolean renderFpItemsAsOccluders() {
        if (!OutlineConfig.enabled || !OutlineConfig.mobBodyOcclusion) {
            FP_OCCLUDER_ENTRIES.clear();
            return false;
        }
        // Occluders only matter if some entry carries a baked model.
        boolean hasModel = false;
        for (Entry e : FP_ENTRIES) if (e.model != null) { hasModel = true; break; }
        if (!hasModel) for (Entry e : FP_OCCLUDER_ENTRIES) if (e.model != null) { hasModel = true; break; }
        if (!hasModel) {
            FP_OCCLUDER_ENTRIES.clear();
            return false;
        }

        Minecraft mc = Minecraft.getInstance();
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        boolean any = false;
        try {
            any |= renderOccluderEntries(FP_ENTRIES, bufferSource, mvStack);
            any |= renderOccluderEntries(FP_OCCLUDER_ENTRIES, bufferSource, mvStack);
            if (any) MobBodyMaskFramebuffer.get().markFilled();
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: FP occluder render failed: {}", t.toString());
        } finally {
            mvStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, VertexSorting.DISTANCE_TO_ORIGIN);
            mc.getMainRenderTarget().bindWrite(false);
            FP_OCCLUDER_ENTRIES.clear();
        }
        return any;
    }

    /** Render each entry with a baked model as an occluder, one batch per
     *  entry, using the entry's own projection. */
    private static boolean renderOccluderEntries(List<Entry> entries,
                                                 MultiBufferSource.BufferSource bufferSource,
                                                 Matrix4fStack mvStack) {
        boolean any = false;
        for (Entry e : entries) {
            if (e.model == null) continue;
            RenderSystem.setProjectionMatrix(e.proj, VertexSorting.DISTANCE_TO_ORIGIN);
            mvStack.identity();
            RenderSystem.applyModelViewMatrix();
            PoseStack ps = new PoseStack();
            ps.last().pose().set(e.modelView);
            // 3D (block-like) models use the block occluder type, flat items the item one.
            RenderType rt = e.model.isGui3d()
                    ? ViewDepthRenderType.OCCLUDER_DEPTH
                    : ViewDepthRenderType.ITEM_OCCLUDER_DEPTH;
            VertexConsumer vc = bufferSource.getBuffer(rt);
            emitQuads(e.model, ps.last(), vc, e.scale, e.light, e.colR, e.colG, e.colB);
            bufferSource.endBatch(rt);
            any = true;
        }
        return any;
    }

    /** Discard any queued entries without rendering. */
    public static void clear() {
        FP_ENTRIES.clear();
        WORLD_ENTRIES.clear();
        FP_OCCLUDER_ENTRIES.clear();
    }

    /**
     * Shared flush body. Clears and binds the outline framebuffer, renders
     * the entries batched by projection (BEWLR entries are replayed
     * directly), optionally writes item depth, restores the global render
     * state and empties the list.
     */
    private static boolean flushGroup(List<Entry> entries, boolean withItemDepth) {
        if (entries.isEmpty()) return false;
        PerfProbe.add(withItemDepth ? PerfProbe.Counter.WORLD_ITEMS : PerfProbe.Counter.FP_ITEMS, entries.size());
        long rbT0 = PerfProbe.start();
        try {
        Minecraft mc = Minecraft.getInstance();
        OutlineFramebuffer fb = OutlineFramebuffer.get();
        if (fb == null) {
            entries.clear();
            return false;
        }
        // Save the global projection and model-view; restored in the finally below.
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();
        fb.clearAndBind();

        // Buffer source used by BEWLR replays.
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();

        // Entry model-view matrices are baked into the vertices.
        mvStack.identity();
        RenderSystem.applyModelViewMatrix();

        try {
            Matrix4f curProj = null;
            boolean pending = false;
            for (Entry e : entries) {
                boolean projChanged = (curProj == null)
                        || (e.proj != curProj && !e.proj.equals(curProj));
                // Draw queued vertices before a projection switch or a BEWLR replay.
                if (pending && (projChanged || e.bewlr != null)) {
                    SILHOUETTE_BS.endBatch(SilhouetteRenderType.SILHOUETTE);
                    if (withItemDepth) {
                        ITEM_DEPTH_BS.endBatch(ViewDepthRenderType.ITEM_DEPTH);
                    }
                    pending = false;
                }
                if (projChanged) {
                    RenderSystem.setProjectionMatrix(e.proj, VertexSorting.DISTANCE_TO_ORIGIN);
                    curProj = e.proj;
                }
                if (e.bewlr != null) {
                    PoseStack ps = new PoseStack();
                    ps.last().pose().set(e.modelView);
                    BEWLRCapture.replay(bufferSource, e.bewlr, e.bewlrStack, e.bewlrContext, ps, e.light,
                            e.bewlrOverlay, false, e.colR, e.colG, e.colB);
                    continue;
                } else {
                    SCRATCH_POSE.last().pose().set(e.modelView);
                    var vc = SILHOUETTE_BS.getBuffer(SilhouetteRenderType.SILHOUETTE);
                    FlatMesh mesh = withItemDepth ? meshFor(e.model) : null;
                    if (mesh != null) {
                        // One transform pass feeds both the silhouette and the depth buffer.
                        var vcDepth = ITEM_DEPTH_BS.getBuffer(ViewDepthRenderType.ITEM_DEPTH);
                        emitFlatDual(mesh, SCRATCH_POSE.last(), vc, vcDepth,
                                e.scale, e.light, e.colR, e.colG, e.colB);
                    } else {
                        emitQuads(e.model, SCRATCH_POSE.last(), vc,
                                e.scale, e.light, e.colR, e.colG, e.colB);
                        if (withItemDepth) {
                            var vcDepth = ITEM_DEPTH_BS.getBuffer(ViewDepthRenderType.ITEM_DEPTH);
                            emitQuads(e.model, SCRATCH_POSE.last(), vcDepth,
                                    e.scale, e.light, e.colR, e.colG, e.colB);
                        }
                    }
                }
                pending = true;
            }
            if (pending) {
                SILHOUETTE_BS.endBatch(SilhouetteRenderType.SILHOUETTE);
                if (withItemDepth) ITEM_DEPTH_BS.endBatch(ViewDepthRenderType.ITEM_DEPTH);
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: deferred silhouette flush failed: {}", t.toString());
        } finally {
            mvStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, VertexSorting.DISTANCE_TO_ORIGIN);
            mc.getMainRenderTarget().bindWrite(false);
            entries.clear();
        }
        return true;
        } finally {
            PerfProbe.end(PerfProbe.Slot.SILHOUETTE, rbT0);
        }
    }

    /** Emit a model's quads, using the cached flat mesh when available and
     *  the per-quad path otherwise. */
    private static void emitQuads(BakedModel model, PoseStack.Pose pose,
                                  VertexConsumer vc, float scale, int light,
                                  float tintR, float tintG, float tintB) {
        FlatMesh mesh = meshFor(model);
        if (mesh != null) {
            emitFlat(mesh, pose, vc, scale, light, tintR, tintG, tintB);
            return;
        }
        // Shared random source, reseeded before every getQuads call.
        RandomSource rng = RBO_RANDOM;
        for (Direction dir : RBO_DIRECTIONS) {
            rng.setSeed(RBO_QUAD_SEED);
            for (var quad : model.getQuads(null, dir, rng)) {
                vc.putBulkData(pose, quad, tintR, tintG, tintB, scale, light, OverlayTexture.NO_OVERLAY);
            }
        }
        rng.setSeed(RBO_QUAD_SEED);
        for (var quad : model.getQuads(null, null, rng)) {
            vc.putBulkData(pose, quad, tintR, tintG, tintB, scale, light, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * A model's combined quad geometry in emitQuads' order. pos holds
     * (x,y,z) per vertex and uv holds (u,v) per vertex.
     */
    private static final class FlatMesh {
        final int vertexCount;
        final float[] pos;
        final float[] uv;

        FlatMesh(int vertexCount, float[] pos, float[] uv) {
            this.vertexCount = vertexCount;
            this.pos = pos;
            this.uv = uv;
        }
    }

    private static final IdentityHashMap<BakedModel, FlatMesh> MESH_CACHE = new IdentityHashMap<>();
    // The first miss of a model only records it here; a later miss builds the mesh.
    private static final IdentityHashMap<BakedModel, Boolean> MESH_SEEN = new IdentityHashMap<>();
    private static final int MESH_CACHE_MAX = 512;
    // Models with more vertices than this are not flattened.
    private static final int MESH_MAX_VERTS = 8 * 1024;
    // Reused scratch vector for vertex transforms.
    private static final Vector3f MESH_SCRATCH = new Vector3f();
    public static volatile boolean flatCacheEnabled = true;

    /** Clears cached meshes and first-miss records. */
    public static void invalidateMeshCache() {
        MESH_CACHE.clear();
        MESH_SEEN.clear();
    }

    /** Cached per model; null = flat path unusable, per-quad path is used. */
    private static FlatMesh meshFor(BakedModel model) {
        if (!flatCacheEnabled || model == null) return null;
        FlatMesh cached = MESH_CACHE.get(model);
        if (cached != null) {
            PerfProbe.inc(PerfProbe.Counter.MESH_HIT);
            return cached;
        }
        PerfProbe.inc(PerfProbe.Counter.MESH_MISS);
        if (MESH_SEEN.put(model, Boolean.TRUE) == null) {
            // First miss: record and defer the build.
            if (MESH_SEEN.size() > MESH_CACHE_MAX) MESH_SEEN.clear();
            return null;
        }
        // Any failure falls back to the per-quad path.
        try {
            FlatMesh built = buildMesh(model);
            if (built == null) return null; // not cached
            if (MESH_CACHE.size() > MESH_CACHE_MAX) MESH_CACHE.clear();
            MESH_CACHE.put(model, built);
            return built;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Flattens all quads assuming 8 ints per vertex, position at offsets
     * 0..2 and uv at 4..5. Null if the model has no vertices or more than
     * {@link #MESH_MAX_VERTS}.
     */
    private static FlatMesh buildMesh(BakedModel model) {
        List<BakedQuad> all = new ArrayList<>();
        for (Direction dir : RBO_DIRECTIONS) {
            RBO_RANDOM.setSeed(RBO_QUAD_SEED);
            all.addAll(model.getQuads(null, dir, RBO_RANDOM));
        }
        RBO_RANDOM.setSeed(RBO_QUAD_SEED);
        all.addAll(model.getQuads(null, null, RBO_RANDOM));
        int vcount = 0;
        for (BakedQuad q : all) vcount += q.getVertices().length / 8;
        if (vcount == 0 || vcount > MESH_MAX_VERTS) return null;
        float[] pos = new float[vcount * 3];
        float[] uv = new float[vcount * 2];
        int vi = 0;
        for (BakedQuad q : all) {
            int[] words = q.getVertices();
            int count = words.length / 8;
            for (int j = 0; j < count; j++) {
                int base = j * 8;
                pos[vi * 3] = Float.intBitsToFloat(words[base]);
                pos[vi * 3 + 1] = Float.intBitsToFloat(words[base + 1]);
                pos[vi * 3 + 2] = Float.intBitsToFloat(words[base + 2]);
                uv[vi * 2] = Float.intBitsToFloat(words[base + 4]);
                uv[vi * 2 + 1] = Float.intBitsToFloat(words[base + 5]);
                vi++;
            }
        }
        return new FlatMesh(vcount, pos, uv);
    }

    /** Dual-emit twin of {@link #emitFlat}: one transform pass writes
     *  identical vertices to two vertex consumers. */
    private static void emitFlatDual(FlatMesh mesh, PoseStack.Pose pose, VertexConsumer vc,
                                     VertexConsumer vcDepth, float scale, int light,
                                     float tintR, float tintG, float tintB) {
        // scale is packed as the alpha channel.
        int packed = FastColor.ARGB32.color(
                (int) (scale * 255f),
                (int) (tintR * 255f),
                (int) (tintG * 255f),
                (int) (tintB * 255f));
        var m = pose.pose();
        float[] pos = mesh.pos;
        float[] uv = mesh.uv;
        for (int i = 0; i < mesh.vertexCount; i++) {
            m.transformPosition(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2],
                    MESH_SCRATCH);
            float x = MESH_SCRATCH.x;
            float y = MESH_SCRATCH.y;
            float z = MESH_SCRATCH.z;
            float u = uv[i * 2];
            float v = uv[i * 2 + 1];
            vc.addVertex(x, y, z, packed, u, v,
                    OverlayTexture.NO_OVERLAY, light, 0.0f, 1.0f, 0.0f);
            vcDepth.addVertex(x, y, z, packed, u, v,
                    OverlayTexture.NO_OVERLAY, light, 0.0f, 1.0f, 0.0f);
        }
        PerfProbe.add(PerfProbe.Counter.VERTS, 2L * mesh.vertexCount);
    }

    /** Emit a flat mesh transformed by the pose matrix, with a fixed
     *  up-facing normal. */
    private static void emitFlat(FlatMesh mesh, PoseStack.Pose pose, VertexConsumer vc,
                                 float scale, int light,
                                 float tintR, float tintG, float tintB) {
        // scale is packed as the alpha channel.
        int packed = FastColor.ARGB32.color(
                (int) (scale * 255f),
                (int) (tintR * 255f),
                (int) (tintG * 255f),
                (int) (tintB * 255f));
        var m = pose.pose();
        float[] pos = mesh.pos;
        float[] uv = mesh.uv;
        for (int i = 0; i < mesh.vertexCount; i++) {
            m.transformPosition(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2],
                    MESH_SCRATCH);
            vc.addVertex(MESH_SCRATCH.x, MESH_SCRATCH.y, MESH_SCRATCH.z,
                    packed, uv[i * 2], uv[i * 2 + 1],
                    OverlayTexture.NO_OVERLAY, light, 0.0f, 1.0f, 0.0f);
        }
        PerfProbe.add(PerfProbe.Counter.VERTS, mesh.vertexCount);
    }
}
