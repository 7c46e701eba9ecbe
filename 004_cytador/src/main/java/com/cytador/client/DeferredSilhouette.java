/*
 * Buffers item draws during a frame and replays them later in dedicated passes. Callers queue
 * baked-model or BEWLR entries into a first-person or world list with add/addBewlr, and queue
 * extra first-person occluders with addFpOccluder. flushWorld and flushFp redraw one list into
 * OutlineFramebuffer and then empty it. renderWorldItemDepth draws world model entries into
 * ItemDepthFramebuffer, and renderFpItemsAsOccluders draws first-person and occluder model entries
 * with depth render types; neither clears the world or first-person list, so each must run before
 * the matching flush. Every pass saves the projection and model-view stack and restores both
 * afterwards.
 */
package com.cytador.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.cytador.CytaDor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Collects item render calls (baked models or BEWLR items) together with their matrices, light
 * and colour, split into first-person and world groups. The groups are later flushed as
 * silhouettes into OutlineFramebuffer, or rendered as depth/occluder passes.
 */
public final class DeferredSilhouette {

    private DeferredSilhouette() {}

    /**
     * Shared random source for quad lookup. It is reseeded with RBO_QUAD_SEED before every
     * getQuads call, so repeated passes over the same model get the same quads.
     */
    private static final RandomSource RBO_RANDOM = RandomSource.create();
    private static final long RBO_QUAD_SEED = 42L;
    /**
     * Cached once because Direction.values() returns a new array on every call. emitQuads walks it
     * for the six face directions.
     */
    private static final Direction[] RBO_DIRECTIONS = Direction.values();

    /**
     * A queued draw, either a baked model (model set, bewlr null) or a BEWLR replay (bewlr set,
     * model null), depending on which constructor built it. The matrices are stored as given, not
     * copied, so a caller that changes them after queuing changes what is drawn.
     */
    private static final class Entry {

        final Matrix4f modelView;
        final Matrix4f proj;
        final int light;

        final BakedModel model;
        /**
         * Passed to putBulkData right after the three colour channels. BEWLR entries fix it at 1.
         */
        final float scale;
        final float colR, colG, colB;

        final BlockEntityWithoutLevelRenderer bewlr;
        final ItemStack bewlrStack;
        final ItemDisplayContext bewlrContext;
        /**
         * Only meaningful for BEWLR entries; baked-model entries always draw with
         * OverlayTexture.NO_OVERLAY.
         */
        final int bewlrOverlay;

        Entry(BakedModel model, Matrix4f modelView, Matrix4f proj, float scale,
              int light, float colR, float colG, float colB) {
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

        Entry(BlockEntityWithoutLevelRenderer bewlr, ItemStack stack, ItemDisplayContext ctx,
              Matrix4f modelView, Matrix4f proj, int light, int overlay,
              float colR, float colG, float colB) {
            this.bewlr = bewlr;
            this.bewlrStack = stack;
            this.bewlrContext = ctx;
            this.modelView = modelView;
            this.proj = proj;
            this.light = light;
            this.bewlrOverlay = overlay;
            this.model = null;
            this.scale = 1f;
            this.colR = colR;
            this.colG = colG;
            this.colB = colB;
        }
    }

    /**
     * First-person entries. They are drawn as occluders by renderFpItemsAsOccluders, then drawn as
     * silhouettes and emptied by flushFp.
     */
    private static final List<Entry> FP_ENTRIES = new ArrayList<>();

    /**
     * World entries. They are read by renderWorldItemDepth, then flushed and emptied by
     * flushWorld.
     */
    private static final List<Entry> WORLD_ENTRIES = new ArrayList<>();

    /**
     * Extra first-person occluders that only feed the occluder pass and never a silhouette.
     * renderFpItemsAsOccluders empties this list on every path.
     */
    private static final List<Entry> FP_OCCLUDER_ENTRIES = new ArrayList<>();

    public static void add(BakedModel model, Matrix4f modelView, Matrix4f proj, float scale,
                           int light, boolean firstPerson, float colR, float colG, float colB) {
        (firstPerson ? FP_ENTRIES : WORLD_ENTRIES)
                .add(new Entry(model, modelView, proj, scale, light, colR, colG, colB));
    }

    public static void addFpOccluder(BakedModel model, Matrix4f modelView, Matrix4f proj,
                                     float scale, int light) {
        // Colour is fixed to white (1, 1, 1); only the model, matrices, scale and light come from
        // the caller.
        FP_OCCLUDER_ENTRIES.add(new Entry(model, modelView, proj, scale, light, 1f, 1f, 1f));
    }

    public static void addBewlr(BlockEntityWithoutLevelRenderer bewlr, ItemStack stack,
                                ItemDisplayContext ctx,
                                Matrix4f modelView, Matrix4f proj, int light, int overlay,
                                boolean firstPerson, float colR, float colG, float colB) {
        (firstPerson ? FP_ENTRIES : WORLD_ENTRIES)
                .add(new Entry(bewlr, stack, ctx, modelView, proj, light, overlay, colR, colG, colB));
    }

    /**
     * Ignores FP_OCCLUDER_ENTRIES, so queued occluders alone report false.
     */
    public static boolean hasAny() {
        return !FP_ENTRIES.isEmpty() || !WORLD_ENTRIES.isEmpty();
    }

    public static boolean flushWorld() { return flushGroup(WORLD_ENTRIES); }

    public static void renderWorldItemDepth() {
        // When disabled, returns without touching any state; WORLD_ENTRIES stay queued for
        // flushWorld.
        if (!OutlineConfig.enabled || !OutlineConfig.mobBodyOcclusion) return;
        Minecraft mc = Minecraft.getInstance();

        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        // Pushed so the finally block can pop back to the caller's model-view after the loop
        // resets it to identity for each entry.
        mvStack.pushMatrix();

        ItemDepthFramebuffer.get().clearAndBind();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();

        try {
            for (Entry e : WORLD_ENTRIES) {
                // BEWLR entries have no baked model and are left out of the depth pass.
                if (e.model == null) continue;
                RenderSystem.setProjectionMatrix(e.proj, VertexSorting.DISTANCE_TO_ORIGIN);
                // The whole transform lives in the PoseStack, so the global model-view is reset to
                // identity to avoid applying it twice.
                mvStack.identity();
                RenderSystem.applyModelViewMatrix();
                PoseStack ps = new PoseStack();
                ps.last().pose().set(e.modelView);
                VertexConsumer vc = bufferSource.getBuffer(ViewDepthRenderType.ITEM_DEPTH);
                emitQuads(e.model, ps.last(), vc, e.scale, e.light, e.colR, e.colG, e.colB);
                // Ending the batch per entry draws each entry while its own projection is still
                // set.
                bufferSource.endBatch(ViewDepthRenderType.ITEM_DEPTH);
            }
        } catch (Throwable t) {
            // Errors are logged, not rethrown, so the finally block still restores the matrices
            // and rebinds the main render target.
            CytaDor.LOGGER.warn("AS-Outline: item depth render failed: {}", t.toString());
        } finally {
            mvStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, VertexSorting.DISTANCE_TO_ORIGIN);
            // bindWrite(false) rebinds the main target without changing the viewport.
            mc.getMainRenderTarget().bindWrite(false);
        }
    }

    public static boolean flushFp() { return flushGroup(FP_ENTRIES); }

    public static boolean renderFpItemsAsOccluders() {
        if (!OutlineConfig.enabled || !OutlineConfig.mobBodyOcclusion) {
            // Even when disabled, the occluder list is drained so it does not grow across frames;
            // FP_ENTRIES are kept for flushFp.
            FP_OCCLUDER_ENTRIES.clear();
            return false;
        }
        // Tidig-bail: inget att rendera om ingen entry har en baked model.
        boolean hasModel = false;
        for (Entry e : FP_ENTRIES) if (e.model != null) { hasModel = true; break; }
        // The occluder list is only scanned when FP_ENTRIES had no model. Example: a single
        // BEWLR-only first-person entry plus an empty occluder list returns false.
        if (!hasModel) {
            for (Entry e : FP_OCCLUDER_ENTRIES) if (e.model != null) { hasModel = true; break; }
        }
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
            // The right-hand call always runs, so both lists are rendered; any becomes true if
            // either list drew at least one model entry.
            any |= renderOccluderEntries(FP_ENTRIES, bufferSource, mvStack);
            any |= renderOccluderEntries(FP_OCCLUDER_ENTRIES, bufferSource, mvStack);
            // Only reached when neither call threw; after a failure the mask is not marked.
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

    /**
     * Shared by renderFpItemsAsOccluders for both first-person lists. It expects the caller to
     * have pushed mvStack and to restore the projection and model-view afterwards. Returns true
     * once any model entry is drawn, skipping BEWLR entries.
     */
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
            // 3D-items (isGui3d) går via OCCLUDER_DEPTH, övriga via ITEM_OCCLUDER_DEPTH.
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

    /**
     * Drops every queued entry, including any that were never flushed or rendered.
     */
    public static void clear() {
        FP_ENTRIES.clear();
        WORLD_ENTRIES.clear();
        FP_OCCLUDER_ENTRIES.clear();
    }

    /**
     * Flush the given group onto the outline RT. Binds the RT, sets each entry's projection with
     * IDENTITY modelview, and emits each stored entry through SILHOUETTE (or a BEWLR replay).
     *
     * @return true om gruppen inte var tom och RT:n fanns
     */
    private static boolean flushGroup(List<Entry> entries) {
        // With an empty group nothing is bound, and the framebuffer is left as it was.
        if (entries.isEmpty()) return false;

        Minecraft mc = Minecraft.getInstance();
        OutlineFramebuffer fb = OutlineFramebuffer.get();
        // Om FBO inte är allokerad — dra oss ur tyst.
        if (fb == null) {
            // The group is still discarded so its entries do not carry into the next frame.
            entries.clear();
            return false;
        }

        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();

        fb.clearAndBind();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();

        try {
            for (Entry e : entries) {
                // Identity-modelview; hela transformen ligger i PoseStack.
                RenderSystem.setProjectionMatrix(e.proj, VertexSorting.DISTANCE_TO_ORIGIN);
                mvStack.identity();
                RenderSystem.applyModelViewMatrix();

                PoseStack ps = new PoseStack();
                ps.last().pose().set(e.modelView);
                if (e.bewlr != null) {
                    // BEWLR entries go through BEWLRCapture.replay with their stored stack,
                    // context, light, overlay and colour instead of emitQuads.
                    BEWLRCapture.replay(bufferSource, e.bewlr, e.bewlrStack, e.bewlrContext,
                        ps, e.light, e.bewlrOverlay, false, e.colR, e.colG, e.colB);
                } else {
                    VertexConsumer vc = bufferSource.getBuffer(SilhouetteRenderType.SILHOUETTE);
                    emitQuads(e.model, ps.last(), vc, e.scale, e.light, e.colR, e.colG, e.colB);
                    // Ended per entry so each model is drawn under its own projection before the
                    // next iteration replaces it.
                    bufferSource.endBatch(SilhouetteRenderType.SILHOUETTE);
                }
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: deferred silhouette flush failed: {}", t.toString());
        } finally {
            mvStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, VertexSorting.DISTANCE_TO_ORIGIN);
            mc.getMainRenderTarget().bindWrite(false);
            // Once the framebuffer check passes, the group is emptied on every path, failures
            // included.
            entries.clear();
        }
        return true;
    }

    /**
     * Emit baked quads into {@code vc} using {@code pose}. Iterates the 6 cardinal directions +
     * null-side quads, reseeding the random source with a fixed seed for each, and emits via
     * {@link VertexConsumer#putBulkData} with the given colour, light and no overlay.
     */
    private static void emitQuads(BakedModel model, PoseStack.Pose pose, VertexConsumer vc,
                                  float scale, int light,
                                  float colR, float colG, float colB) {
        // Quads for all six face directions come first, then the null-side quads. Together they
        // cover every quad the model returns for a null block state.
        for (Direction dir : RBO_DIRECTIONS) {
            RBO_RANDOM.setSeed(RBO_QUAD_SEED);
            for (BakedQuad quad : model.getQuads(null, dir, RBO_RANDOM)) {
                vc.putBulkData(pose, quad, colR, colG, colB, scale, light, OverlayTexture.NO_OVERLAY);
            }
        }
        RBO_RANDOM.setSeed(RBO_QUAD_SEED);
        for (BakedQuad quad : model.getQuads(null, null, RBO_RANDOM)) {
            vc.putBulkData(pose, quad, colR, colG, colB, scale, light, OverlayTexture.NO_OVERLAY);
        }
    }
}
