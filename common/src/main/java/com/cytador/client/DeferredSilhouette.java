package com.cytador.client;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.CytaDor;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.contour.ModelQuads;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.fb.ItemDepthFramebuffer;
import com.cytador.client.fb.MobBodyMaskFramebuffer;
import com.cytador.client.fb.OutlineFramebuffer;
import com.cytador.client.gl.ImmediateBatch;
import com.cytador.client.gl.ProjectionScope;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Collects item silhouette submissions and flushes them later, grouped by
 * projection, into the outline framebuffer. World items can additionally be
 * written into the item depth buffer, and first-person models can be rendered
 * as mob body-mask occluders.
 */
public final class DeferredSilhouette {

    private DeferredSilhouette() {}

    /**
     * One queued capture. A baked entry has model set and bewlr null, a BEWLR entry the reverse.
     * The matrices are kept as the references passed in.
     */
    private static final class Entry {
        // The model's quads; null for BEWLR entries.
        final List<BakedQuad> model;
        final Matrix4f modelView;
        final Matrix4f proj;
        final float scale;
        final int light;
        // Set only for BEWLR replay entries; null for baked-model entries.
        final ItemReplay bewlr;
        final ItemStack bewlrStack;
        // Display context of both kinds of entry (null for occluder entries).
        final ItemDisplayContext bewlrContext;
        final int bewlrOverlay;

        Entry(List<BakedQuad> model, Matrix4f modelView, Matrix4f proj, float scale, int light,
                ItemDisplayContext ctx, float colR, float colG, float colB) {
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
            this.bewlrContext = ctx;
            this.bewlrOverlay = 0;
        }

        // BEWLR entry: no baked model, full alpha.
        Entry(ItemReplay bewlr, ItemStack stack, ItemDisplayContext ctx, Matrix4f modelView,
                Matrix4f proj, int light, int overlay, float colR, float colG, float colB) {
            this.model = null;
            this.modelView = modelView;
            this.proj = proj;
            // BEWLR entries are always drawn at full alpha.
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
    // Dedicated immediate batch for the item depth pass.
    private static final ImmediateBatch ITEM_DEPTH_BS =
            new ImmediateBatch("astoutline/profondeur item differee", 256 * 2048);

    // Reused immediate batch for silhouette geometry.
    private static final ImmediateBatch SILHOUETTE_BS =
            new ImmediateBatch("astoutline/silhouette differee", 256 * 2048);
    // Immediate batches for the occluder pass and for BEWLR replays.
    private static final ImmediateBatch OCCLUDER_BS =
            new ImmediateBatch("astoutline/occludeur main", 1 << 18);
    /**
     * One sink and its batch serve every BEWLR replay. Each replay is flushed before the next
     * entry.
     */
    private static final ImmediateSink REPLAY_SINK = new ImmediateSink();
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
    public static void add(List<BakedQuad> model, Matrix4f modelView, Matrix4f proj,
                           float scale, int light, boolean firstPerson, ItemDisplayContext ctx,
                           float colR, float colG, float colB) {
        if (firstPerson) {
            // Only the most recent first-person entry of each hand (display context) is kept.
            FP_ENTRIES.removeIf(e -> e.bewlrContext == ctx);
        }
        // Counted after the replacement above, so replaced hand entries still add to the count.
        rbNoteAjout(firstPerson, modelView);
        (firstPerson ? FP_ENTRIES : WORLD_ENTRIES)
                .add(new Entry(model, modelView, proj, scale, light, ctx, colR, colG, colB));
    }

    /**
     * Queue a first-person model that is rendered only as a mob body-mask
     * occluder.
     */
    public static void addFpOccluder(List<BakedQuad> model, Matrix4f modelView, Matrix4f proj,
                                     float scale, int light) {
        // A null context keeps these out of the per-hand replacement. The list is emptied by
        // renderFpItemsAsOccluders or clear.
        FP_OCCLUDER_ENTRIES.add(new Entry(model, modelView, proj, scale, light, null, 1f, 1f, 1f));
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
        // Same per-context replacement as add, over both kinds of entry, so a BEWLR entry can
        // replace a baked one and the reverse.
        if (firstPerson) FP_ENTRIES.removeIf(e -> e.bewlrContext == ctx);
        rbNoteAjout(firstPerson, modelView);
        (firstPerson ? FP_ENTRIES : WORLD_ENTRIES)
                .add(new Entry(bewlr, stack, ctx, modelView, proj, light, overlay, colR, colG, colB));
    }

    /**
     * Occluder-only entries are not counted.
     */
    public static boolean hasAny() {
        return !FP_ENTRIES.isEmpty() || !WORLD_ENTRIES.isEmpty();
    }

    /** True if first-person entries are queued. */
    public static boolean hasFp() {
        return !FP_ENTRIES.isEmpty();
    }

    // Per-frame tracking (OutlineDebug.frameId advances every frame, debug on or off).
    private static long rbFrame = -1L;
    private static int rbAjoutsMain = 0;
    private static boolean rbMonde = false;
    // Distance (blocks) of the farthest world silhouette: current and previous frame.
    private static float rbPorteeCourante = 0f, rbPorteePrecedente = 0f;

    /**
     * Rolls the per-frame counters once per frame id. The previous reach carries over only between
     * consecutive frames: frame 5 to 6 keeps it, 5 to 8 zeroes it.
     */
    private static void rbTourneFrame() {
        long f = OutlineDebug.frameId;
        if (f == rbFrame) return;
        rbPorteePrecedente = (f == rbFrame + 1) ? rbPorteeCourante : 0f;
        rbPorteeCourante = 0f;
        rbAjoutsMain = 0;
        rbMonde = false;
        rbFrame = f;
    }

    private static void rbNoteAjout(boolean firstPerson, Matrix4f modelView) {
        rbTourneFrame();
        if (firstPerson) { rbAjoutsMain++; return; }
        rbMonde = true;
        // Length of the model-view translation column, the model origin's distance from the camera
        // in view space. Example: translation (3, 0, -4) gives 5 blocks.
        float d = (float) Math.sqrt(modelView.m30() * modelView.m30()
                + modelView.m31() * modelView.m31() + modelView.m32() * modelView.m32());
        // NaN or infinite distances are skipped so they never become the reach.
        if (Float.isFinite(d)) rbPorteeCourante = Math.max(rbPorteeCourante, d);
    }

    /** True if world silhouettes were queued this frame (still true after {@link #flushWorld}). */
    public static boolean mondeCeFrame() {
        rbTourneFrame();
        return rbMonde;
    }

    /** Number of first-person adds this frame (replaced entries included). */
    public static int ajoutsMainCeFrame() {
        rbTourneFrame();
        return rbAjoutsMain;
    }

    /**
     * Reach of the outlines, in blocks: distance of the farthest world silhouette
     * queued this frame or the previous one (mobs may be drawn before the items of
     * their frame). {@code <= 0} when there is none.
     */
    public static float porteeContours() {
        rbTourneFrame();
        return Math.max(rbPorteeCourante, rbPorteePrecedente);
    }

    /**
     * Flush queued world entries into the outline framebuffer; also writes
     * item depth when mob body occlusion is enabled.
     *
     * @return true if the entries were flushed.
     */
    public static boolean flushWorld() {
        // Recorded before flushGroup, so it reflects this group even when flushGroup returns
        // early.
        rbRecordProj(WORLD_ENTRIES);
        // Item depth is written only when outlines and mob body occlusion are both on.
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
        try {
        ItemDepthFramebuffer.get().clear();
        // The depth buffer is cleared before this check, so it starts empty even when Iris
        // deferred outlines skip the draw.
        if (IrisCompat.useDeferredOutline()) return;
        // This only reads WORLD_ENTRIES. It must run before flushWorld, which empties the list.
        if (WORLD_ENTRIES.isEmpty()) return;

        // Save the model-view; the projection scope restores the projection below.
        ProjectionScope scope = null;
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();
        try {
            // Entry model-views are applied on the CPU when emitting, so the GPU model-view must
            // be identity or the transform would apply twice.
            mvStack.identity();
            Matrix4f curProj = null;
            boolean pending = false;
            for (Entry e : WORLD_ENTRIES) {
                // BEWLR replays contribute nothing to item depth. Only baked-model entries are
                // written.
                if (e.model == null) continue; // BEWLR entries have no baked model
                // Identity check first, equals only for distinct objects. Entries with equal
                // matrices share one projection scope and one batch.
                if (curProj == null || (e.proj != curProj && !e.proj.equals(curProj))) {
                    if (pending) {
                        // Draw vertices queued under the previous projection first.
                        ITEM_DEPTH_BS.flush();
                        pending = false;
                    }
                    if (scope != null) scope.close();
                    scope = ProjectionScope.push(e.proj, ProjectionType.PERSPECTIVE);
                    curProj = e.proj;
                }
                SCRATCH_POSE.last().pose().set(e.modelView);
                var vc = ITEM_DEPTH_BS.open(ViewDepthRenderType.ITEM_DEPTH);
                emitQuads(e.model, SCRATCH_POSE.last(), vc, e.scale, e.light, e.colR, e.colG, e.colB);
                pending = true;
            }
            if (pending) ITEM_DEPTH_BS.flush();
        } finally {
            // Also runs when the loop throws, and before the scope closes, so queued vertices draw
            // under the projection they were emitted with.
            ITEM_DEPTH_BS.flush();
            if (scope != null) scope.close();
            mvStack.popMatrix();
        }
        } catch (Throwable t) {
            // Failures are logged and swallowed. The inner finally has already restored the
            // model-view and projection.
            CytaDor.LOGGER.warn("AS-Outline: item depth render failed: {}", t.toString());
        } finally {
            PerfProbe.end(PerfProbe.Slot.ITEM_DEPTH, rbT0);
        }
    }

    /** Remember the flushed group's last projection. Runs even when the
     *  framebuffer is unavailable. */
    private static void rbRecordProj(List<Entry> entries) {
        // A copy, independent of the entry's matrix, which is dropped when the flush clears the
        // list.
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
        // The occluder queue is emptied even when disabled, so its entries never pile up across
        // frames.
        if (!OutlineConfig.enabled || !OutlineConfig.mobBodyOcclusion) {
            FP_OCCLUDER_ENTRIES.clear();
            return false;
        }
        // Occluders only matter if some entry carries a baked model.
        boolean hasModel = false;
        // BEWLR entries have no baked model and cannot be drawn as occluders. If nothing has one,
        // the pass and markFilled are skipped.
        for (Entry e : FP_ENTRIES) if (e.model != null) { hasModel = true; break; }
        if (!hasModel) for (Entry e : FP_OCCLUDER_ENTRIES) if (e.model != null) { hasModel = true; break; }
        if (!hasModel) {
            FP_OCCLUDER_ENTRIES.clear();
            return false;
        }

        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();
        ImmediateBatch bufferSource = OCCLUDER_BS;
        boolean any = false;
        try {
            // FP_ENTRIES are only read here. flushFp empties them, so this pass must run first.
            any |= renderOccluderEntries(FP_ENTRIES, bufferSource, mvStack);
            any |= renderOccluderEntries(FP_OCCLUDER_ENTRIES, bufferSource, mvStack);
            if (any) MobBodyMaskFramebuffer.get().markFilled();
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: FP occluder render failed: {}", t.toString());
        } finally {
            // Runs even after a failed entry. any keeps the result of entries drawn before the
            // failure.
            bufferSource.flush();
            mvStack.popMatrix();
            FP_OCCLUDER_ENTRIES.clear();
        }
        return any;
    }

    /** Render each entry with a baked model as an occluder, one batch per
     *  entry, using the entry's own projection. */
    private static boolean renderOccluderEntries(List<Entry> entries,
                                                 ImmediateBatch bufferSource,
                                                 Matrix4fStack mvStack) {
        boolean any = false;
        for (Entry e : entries) {
            if (e.model == null) continue;
            try (ProjectionScope scope = ProjectionScope.push(e.proj, ProjectionType.PERSPECTIVE)) {
                // Reset per entry, inside the entry's scope and before any vertex is emitted.
                mvStack.identity();
                PoseStack ps = new PoseStack();
                ps.last().pose().set(e.modelView);
                // 3D (block-like) models use the block occluder type, flat items (generated plates) the item one.
                RenderType rt = !ModelQuads.isGeneratedPlate(e.model)
                        ? ViewDepthRenderType.OCCLUDER_DEPTH
                        : ViewDepthRenderType.ITEM_OCCLUDER_DEPTH;
                VertexConsumer vc = bufferSource.open(rt);
                emitQuads(e.model, ps.last(), vc, e.scale, e.light, e.colR, e.colG, e.colB);
                // Flushed inside the scope, so each entry draws under its own projection before
                // the scope restores the previous one.
                bufferSource.flush();
            }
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
        // Empty list: no probe count, no clear, and the framebuffer is untouched.
        if (entries.isEmpty()) return false;
        PerfProbe.add(withItemDepth ? PerfProbe.Counter.WORLD_ITEMS : PerfProbe.Counter.FP_ITEMS, entries.size());
        long rbT0 = PerfProbe.start();
        try {
        OutlineFramebuffer fb = OutlineFramebuffer.get();
        // No framebuffer: the queued entries are dropped undrawn and the caller sees false.
        if (fb == null) {
            entries.clear();
            return false;
        }
        // Save the model-view; the projection scope restores the projection in the finally below.
        ProjectionScope scope = null;
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();
        // Lazy clear, once per frame (the compositor itself clears before the hand group).
        if (!OutlineCompositor.rbSilhouetteClearedThisFrame) fb.clear();
        OutlineCompositor.rbSilhouetteClearedThisFrame = true;

        // Collector used by BEWLR replays: draws each submission right away.
        ImmediateSink bufferSource = REPLAY_SINK;

        // Entry model-view matrices are baked into the vertices.
        mvStack.identity();

        try {
            Matrix4f curProj = null;
            boolean pending = false;
            for (Entry e : entries) {
                boolean projChanged = (curProj == null)
                        || (e.proj != curProj && !e.proj.equals(curProj));
                // Draw queued vertices before a projection switch or a BEWLR replay.
                if (pending && (projChanged || e.bewlr != null)) {
                    SILHOUETTE_BS.flush();
                    if (withItemDepth) {
                        ITEM_DEPTH_BS.flush();
                    }
                    pending = false;
                }
                if (projChanged) {
                    if (scope != null) scope.close();
                    scope = ProjectionScope.push(e.proj, ProjectionType.PERSPECTIVE);
                    curProj = e.proj;
                }
                if (e.bewlr != null) {
                    PoseStack ps = new PoseStack();
                    ps.last().pose().set(e.modelView);
                    BEWLRCapture.replay(bufferSource, e.bewlr, e.bewlrStack, e.bewlrContext, ps, e.light,
                            e.bewlrOverlay, false, e.colR, e.colG, e.colB);
                    // Each replay draws at once and is flushed per entry, so it lands between the
                    // surrounding baked batches in list order.
                    bufferSource.flush();
                    // Skips pending = true, since nothing of this entry waits in SILHOUETTE_BS.
                    continue;
                } else {
                    SCRATCH_POSE.last().pose().set(e.modelView);
                    var vc = SILHOUETTE_BS.open(SilhouetteRenderType.SILHOUETTE);
                    // No flat mesh on a first miss or with the cache off. The model is then
                    // emitted once per consumer through the per-quad path.
                    FlatMesh mesh = withItemDepth ? meshFor(e.model) : null;
                    if (mesh != null) {
                        // One transform pass feeds both the silhouette and the depth buffer.
                        var vcDepth = ITEM_DEPTH_BS.open(ViewDepthRenderType.ITEM_DEPTH);
                        emitFlatDual(mesh, SCRATCH_POSE.last(), vc, vcDepth,
                                e.scale, e.light, e.colR, e.colG, e.colB);
                    } else {
                        emitQuads(e.model, SCRATCH_POSE.last(), vc,
                                e.scale, e.light, e.colR, e.colG, e.colB);
                        if (withItemDepth) {
                            var vcDepth = ITEM_DEPTH_BS.open(ViewDepthRenderType.ITEM_DEPTH);
                            emitQuads(e.model, SCRATCH_POSE.last(), vcDepth,
                                    e.scale, e.light, e.colR, e.colG, e.colB);
                        }
                    }
                }
                pending = true;
            }
            if (pending) {
                SILHOUETTE_BS.flush();
                if (withItemDepth) ITEM_DEPTH_BS.flush();
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: deferred silhouette flush failed: {}", t.toString());
        } finally {
            // These flushes precede the scope close. The list is cleared even on failure, so a bad
            // entry is not retried on the next flush.
            SILHOUETTE_BS.flush();
            ITEM_DEPTH_BS.flush();
            if (scope != null) scope.close();
            mvStack.popMatrix();
            entries.clear();
        }
        // True once entries were processed, even if an exception was logged part way.
        return true;
        } finally {
            PerfProbe.end(PerfProbe.Slot.SILHOUETTE, rbT0);
        }
    }

    /** Emit a model's quads, using the cached flat mesh when available and
     *  the per-quad path otherwise. */
    public static void emitQuads(List<BakedQuad> model, PoseStack.Pose pose,
                                  VertexConsumer vc, float scale, int light,
                                  float tintR, float tintG, float tintB) {
        // scale becomes alpha and the tints the colour channels, each times 255 and truncated:
        // scale 0.5 gives alpha 127, tint 1 gives 255.
        FlatMesh mesh = meshFor(model);
        if (mesh != null) {
            emitFlat(mesh, pose, vc, scale, light, tintR, tintG, tintB);
            return;
        }
        // Reached with a null model only after meshFor returned null. Nothing is emitted.
        if (model == null) return;
        // Per-quad path: same vertices as emitFlat, read straight from the quads.
        int packed = ARGB.color(
                (int) (scale * 255f),
                (int) (tintR * 255f),
                (int) (tintG * 255f),
                (int) (tintB * 255f));
        var m = pose.pose();
        for (BakedQuad quad : model) {
            for (int i = 0; i < 4; i++) {
                Vector3fc p = quad.position(i);
                long uv = quad.packedUV(i);
                m.transformPosition(p.x(), p.y(), p.z(), MESH_SCRATCH);
                // Every vertex gets the fixed normal (0, 1, 0). Quad normals are not used.
                vc.addVertex(MESH_SCRATCH.x, MESH_SCRATCH.y, MESH_SCRATCH.z,
                        packed, UVPair.unpackU(uv), UVPair.unpackV(uv),
                        OverlayTexture.NO_OVERLAY, light, 0.0f, 1.0f, 0.0f);
            }
        }
        PerfProbe.add(PerfProbe.Counter.VERTS, 4L * model.size());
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

    private static final IdentityHashMap<List<BakedQuad>, FlatMesh> MESH_CACHE = new IdentityHashMap<>();
    // The first miss of a model only records it here; a later miss builds the mesh.
    private static final IdentityHashMap<List<BakedQuad>, Boolean> MESH_SEEN = new IdentityHashMap<>();
    private static final int MESH_CACHE_MAX = 512;
    // Models with more vertices than this are not flattened.
    private static final int MESH_MAX_VERTS = 8 * 1024;
    // Reused scratch vector for vertex transforms.
    private static final Vector3f MESH_SCRATCH = new Vector3f();
    /**
     * When false, meshFor returns null before touching either cache, so every model takes the
     * per-quad path.
     */
    public static volatile boolean flatCacheEnabled = true;

    /** Clears cached meshes and first-miss records. */
    public static void invalidateMeshCache() {
        MESH_CACHE.clear();
        MESH_SEEN.clear();
    }

    /** Cached per model; null = flat path unusable, per-quad path is used. */
    private static FlatMesh meshFor(List<BakedQuad> model) {
        if (!flatCacheEnabled || model == null) return null;
        FlatMesh cached = MESH_CACHE.get(model);
        if (cached != null) {
            PerfProbe.inc(PerfProbe.Counter.MESH_HIT);
            return cached;
        }
        PerfProbe.inc(PerfProbe.Counter.MESH_MISS);
        // put returns null only on the first sighting, so a model is flattened only on its second
        // miss, and a list seen once never pays the build.
        if (MESH_SEEN.put(model, Boolean.TRUE) == null) {
            // First miss: record and defer the build.
            if (MESH_SEEN.size() > MESH_CACHE_MAX) MESH_SEEN.clear();
            return null;
        }
        // Any failure falls back to the per-quad path.
        try {
            FlatMesh built = buildMesh(model);
            // The model stays in MESH_SEEN, so every later miss of an empty or oversized model
            // retries the build.
            if (built == null) return null; // not cached
            // Wholesale clear when over 512 meshes, then the put, so the cache holds at most 513.
            // Keys match by identity, so an equal but distinct list misses.
            if (MESH_CACHE.size() > MESH_CACHE_MAX) MESH_CACHE.clear();
            MESH_CACHE.put(model, built);
            return built;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Flattens all quads, four vertices each: position from position(i),
     * uv from packedUV(i). Null if the model has no vertices or more than
     * {@link #MESH_MAX_VERTS}.
     */
    private static FlatMesh buildMesh(List<BakedQuad> model) {
        int vcount = 4 * model.size();
        // Example: 10 quads give 40 vertices, 120 position floats and 80 uv floats. The
        // 8192-vertex limit allows at most 2048 quads.
        if (vcount == 0 || vcount > MESH_MAX_VERTS) return null;
        float[] pos = new float[vcount * 3];
        float[] uv = new float[vcount * 2];
        int vi = 0;
        for (BakedQuad q : model) {
            for (int j = 0; j < 4; j++) {
                Vector3fc p = q.position(j);
                long packedUv = q.packedUV(j);
                pos[vi * 3] = p.x();
                pos[vi * 3 + 1] = p.y();
                pos[vi * 3 + 2] = p.z();
                uv[vi * 2] = UVPair.unpackU(packedUv);
                uv[vi * 2 + 1] = UVPair.unpackV(packedUv);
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
        int packed = ARGB.color(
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
        // Counts both consumers: a 40-vertex mesh adds 80.
        PerfProbe.add(PerfProbe.Counter.VERTS, 2L * mesh.vertexCount);
    }

    /** Emit a flat mesh transformed by the pose matrix, with a fixed
     *  up-facing normal. */
    private static void emitFlat(FlatMesh mesh, PoseStack.Pose pose, VertexConsumer vc,
                                 float scale, int light,
                                 float tintR, float tintG, float tintB) {
        // scale is packed as the alpha channel.
        int packed = ARGB.color(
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

    /**
     * Collector of the BEWLR replays: draws models and custom geometry right
     * away, with the type it is handed (the silhouette types, substituted by
     * the replay's CaptureCollector), under the flush's projection.
     */
    private static final class ImmediateSink implements SubmitNodeCollector {
        private final ImmediateBatch batch = new ImmediateBatch("astoutline/rejeu bewlr", 1 << 18);

        void flush() {
            batch.flush();
        }

        @Override
        public OrderedSubmitNodeCollector order(int order) {
            // Order is ignored. Everything is drawn immediately, in submission order, into one
            // batch.
            return this;
        }

        @Override
        public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type,
                                    int light, int overlay, int color, TextureAtlasSprite sprite,
                                    int outline, ModelFeatureRenderer.CrumblingOverlay crumbling) {
            if (model == null || type == null) return;
            // Poses the model from the state before its vertices are written.
            model.setupAnim(state);
            model.renderToBuffer(pose, batch.open(type), light, overlay, color);
        }

        @Override
        public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
            if (type == null) return;
            renderer.render(pose.last(), batch.open(type));
        }

        @Override
        public void submitItem(PoseStack pose, ItemDisplayContext displayContext, int light,
                               int overlay, int color, int[] tintLayers, List<BakedQuad> quads,
                               ItemStackRenderState.FoilType foilType) {
            if (quads == null || quads.isEmpty()) return;
            // Baked item quads always go in as silhouettes with full alpha and no tint. Tint
            // layers and foil are not used.
            emitQuads(quads, pose.last(), batch.open(SilhouetteRenderType.SILHOUETTE), 1f, light, 1f, 1f, 1f);
        }

        // Nothing else carries a silhouette.
        @Override
        public void submitBlockModel(PoseStack pose, RenderType type, List<BlockStateModelPart> parts,
                                     int[] tints, int light, int overlay, int color) {}

        @Override
        public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType renderType, int color,
                                       float lineWidth, boolean depthTest) {}

        @Override
        public void submitShadow(PoseStack pose, float alpha, List<EntityRenderState.ShadowPiece> pieces) {}

        @Override
        public void submitNameTag(PoseStack pose, Vec3 offset, int light, Component text, boolean seeThrough,
                                  int outline, CameraRenderState camera) {}

        @Override
        public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                               Font.DisplayMode displayMode, int packedLight, int color, int backgroundColor,
                               int outlineColor) {}

        @Override
        public void submitFlame(PoseStack pose, EntityRenderState renderState, Quaternionf rotation) {}

        @Override
        public void submitLeash(PoseStack pose, EntityRenderState.LeashState leashState) {}

        @Override
        public void submitMovingBlock(PoseStack matrices, MovingBlockRenderState state, int packedLight) {}

        @Override
        public void submitBreakingBlockModel(PoseStack matrices, List<BlockStateModelPart> parts, int light) {}

        @Override
        public void submitQuadParticleGroup(QuadParticleRenderState state) {}

        @Override
        public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group group, CameraRenderState state,
                                          boolean depthTest) {}
    }
}
