package com.cytador.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.CytaDor;
import com.cytador.client.fb.MobBodyMaskFramebuffer;
import com.cytador.client.fb.OutlineFramebuffer;

/**
 * Deferred outline geometry: item/model silhouettes, BEWLR item replays, and first-person item occluders.
 *
 * <p>Entries are queued while rendering and drawn later by the flush methods.
 */
public final class DeferredSilhouette {
    private DeferredSilhouette() {}

    // ---- quad emitter state ----
    private static final net.minecraft.class_5819 RBO_RANDOM = net.minecraft.class_5819.method_43047();
    /**
     * Reseeding to this fixed value before every quad query makes random-dependent quad selection
     * repeatable, so buildMesh and emitQuads see the same quads for a model.
     */
    private static final long RBO_QUAD_SEED = 42L;
    /**
     * The direction array is cached so each quad walk avoids the copy that values() makes.
     */
    private static final net.minecraft.class_2350[] RBO_DIRECTIONS = net.minecraft.class_2350.values();

    /**
     * One queued item to silhouette. Normally a baked item {@code model}; for a BEWLR item
     * ({@link #bewlr} non-null) the silhouette is drawn by replaying the item render through
     * {@link BEWLRCapture} instead.
     */
    private static final class Entry {
        /** Baked item model; null when {@link #bewlr} is used. */
        final net.minecraft.class_1087 model;
        final org.joml.Matrix4f modelView;
        final org.joml.Matrix4f proj;
        final int light;
        final float scale;
        final float colR, colG, colB; // 0..1 color; 1,1,1 = no tint
        // BEWLR replay payload (null for a baked-model entry).
        final ItemReplay bewlr;
        final net.minecraft.class_1799 bewlrStack;
        final net.minecraft.class_811 bewlrContext;
        final int bewlrOverlay;

        Entry(net.minecraft.class_1087 model, org.joml.Matrix4f modelView, org.joml.Matrix4f proj, float scale, int light, float colR, float colG, float colB) {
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

        Entry(ItemReplay bewlr, net.minecraft.class_1799 stack, net.minecraft.class_811 ctx,
              org.joml.Matrix4f modelView, org.joml.Matrix4f proj, int light, int overlay,
              float colR, float colG, float colB) {
            this.bewlr = bewlr;
            this.bewlrStack = stack;
            this.bewlrContext = ctx;
            this.modelView = modelView;
            this.proj = proj;
            this.light = light;
            this.bewlrOverlay = overlay;
            this.model = null;
            // BEWLR replays have no scale of their own, so 1 is used.
            this.scale = 1f;
            this.colR = colR;
            this.colG = colG;
            this.colB = colB;
        }
    }

    private static final java.util.List<Entry> FP_ENTRIES = new java.util.ArrayList<>();
    private static final java.util.List<Entry> WORLD_ENTRIES = new java.util.ArrayList<>();
    /** First-person item occluders drawn by {@link #renderFpItemsAsOccluders}. */
    private static final java.util.List<Entry> FP_OCCLUDER_ENTRIES = new java.util.ArrayList<>();

    // Buffer source for the item-depth pass.
    private static final net.minecraft.class_9799 ITEM_DEPTH_BYTES = new net.minecraft.class_9799(256 * 2048);
    private static final net.minecraft.class_4597.class_4598 ITEM_DEPTH_BS =
            net.minecraft.class_4597.method_22991(ITEM_DEPTH_BYTES);

    // Reusable buffers so steady-state flushing allocates nothing.
    private static final net.minecraft.class_9799 SILHOUETTE_BYTES = new net.minecraft.class_9799(256 * 2048);
    private static final net.minecraft.class_4597.class_4598 SILHOUETTE_BS =
            net.minecraft.class_4597.method_22991(SILHOUETTE_BYTES);
    private static final net.minecraft.class_4587 SCRATCH_POSE = new net.minecraft.class_4587();

    /**
     * Projection of the last entry of the most recently flushed group (first-person or world);
     * null when that group was empty.
     */
    public static org.joml.Matrix4f lastFpProj = null;

    public static void add(net.minecraft.class_1087 model, org.joml.Matrix4f modelView, org.joml.Matrix4f proj, float scale, int light, boolean firstPerson, float colR, float colG, float colB) {
        (firstPerson ? FP_ENTRIES : WORLD_ENTRIES).add(new Entry(model, modelView, proj, scale, light, colR, colG, colB));
    }

    /** Queues a first-person item occluder for {@link #renderFpItemsAsOccluders}. */
    public static void addFpOccluder(net.minecraft.class_1087 model, org.joml.Matrix4f modelView, org.joml.Matrix4f proj, float scale, int light) {
        // A white tint leaves the occluder color unchanged.
        FP_OCCLUDER_ENTRIES.add(new Entry(model, modelView, proj, scale, light, 1f, 1f, 1f));
    }

    /** Queues a BEWLR item to be silhouetted later by replaying its render. */
    public static void addBewlr(ItemReplay bewlr, net.minecraft.class_1799 stack, net.minecraft.class_811 ctx,
                                org.joml.Matrix4f modelView, org.joml.Matrix4f proj, int light, int overlay, boolean firstPerson,
                                float colR, float colG, float colB) {
        (firstPerson ? FP_ENTRIES : WORLD_ENTRIES)
                .add(new Entry(bewlr, stack, ctx, modelView, proj, light, overlay, colR, colG, colB));
    }

    /**
     * The first-person occluder queue is not counted.
     */
    public static boolean hasAny() { return !FP_ENTRIES.isEmpty() || !WORLD_ENTRIES.isEmpty(); }

    /**
     * Flushes the world entries. When outlines and mob body occlusion are enabled, the items are also
     * written into the item depth buffer. */
    public static boolean flushWorld() {
        rbRecordProj(WORLD_ENTRIES);
        // The projection is recorded first because flushGroup clears the list.
        return flushGroup(WORLD_ENTRIES, OutlineConfig.enabled && OutlineConfig.mobBodyOcclusion);
    }
    /**
     * Clears the item depth buffer and renders the world item models into it. Only the clear happens
     * when Iris uses the deferred outline path. */
    public static void renderWorldItemDepth() {
        if (!OutlineConfig.enabled || !OutlineConfig.mobBodyOcclusion) return;
        long rbT0 = PerfProbe.start();
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        try {
            com.cytador.client.fb.ItemDepthFramebuffer.get().clearAndBind();
            // The main target is rebound right after the clear, so the early returns below leave
            // it bound. The depth buffer is still cleared, so it never holds a stale frame.
            mc.method_1522().method_1235(false);
            if (com.cytador.client.compat.IrisCompat.useDeferredOutline()) return;
            if (WORLD_ENTRIES.isEmpty()) return;
            // A copy is taken so the restore in finally does not depend on the live projection,
            // which the loop replaces.
            org.joml.Matrix4f savedProj = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix());
            org.joml.Matrix4fStack mvStack = RenderSystem.getModelViewStack();
            mvStack.pushMatrix();
            try {
                mvStack.identity();
                RenderSystem.applyModelViewMatrix();
                org.joml.Matrix4f curProj = null;
                boolean pending = false;
                for (Entry e : WORLD_ENTRIES) {
                    if (e.model == null) continue; // BEWLR items get no depth
                    // Comparing references first skips equals when consecutive entries share one
                    // matrix.
                    if (curProj == null || (e.proj != curProj && !e.proj.equals(curProj))) {
                        // A batch is drawn with the projection that is set when it flushes, so it
                        // must flush before the projection changes.
                        if (pending) { ITEM_DEPTH_BS.method_22994(ViewDepthRenderType.ITEM_DEPTH); pending = false; }
                        RenderSystem.setProjectionMatrix(e.proj, net.minecraft.class_8251.field_43360);
                        curProj = e.proj;
                    }
                    // Only the position matrix of the reused pose is overwritten.
                    SCRATCH_POSE.method_23760().method_23761().set(e.modelView);
                    net.minecraft.class_4588 vc = ITEM_DEPTH_BS.getBuffer(ViewDepthRenderType.ITEM_DEPTH);
                    emitQuads(e.model, SCRATCH_POSE.method_23760(), vc, e.scale, e.light, e.colR, e.colG, e.colB);
                    pending = true;
                }
                if (pending) ITEM_DEPTH_BS.method_22994(ViewDepthRenderType.ITEM_DEPTH);
            } finally {
                mvStack.popMatrix();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(savedProj, net.minecraft.class_8251.field_43360);
                mc.method_1522().method_1235(false);
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: item depth render failed: {}", t.toString());
        } finally {
            PerfProbe.end(PerfProbe.Slot.ITEM_DEPTH, rbT0);
        }
    }

    /**
     * Records the projection of the group's last entry into {@link #lastFpProj}. Called before the
     * flush clears the entry list.
     */
    private static void rbRecordProj(java.util.List<Entry> entries) {
        // The matrix is copied, so lastFpProj stays valid after the entry list is cleared.
        lastFpProj = entries.isEmpty() ? null
                : new org.joml.Matrix4f(entries.get(entries.size() - 1).proj);
    }

    /**
     * Flushes the first-person entries, without item depth. Returns true when the outline target was
     * bound. */
    public static boolean flushFp() { rbRecordProj(FP_ENTRIES); return flushGroup(FP_ENTRIES, false); }

    /**
     * Draws the first-person item models and queued occluders as depth occluders, and marks the mob
     * body mask filled when anything was drawn. Returns true if any occluder was drawn. The occluder
     * queue is always cleared. */
    public static boolean renderFpItemsAsOccluders() {
        // The occluder queue is cleared even when disabled, so it cannot grow across frames.
        // FP_ENTRIES is read here but cleared by flushFp, so this must run before flushFp or the
        // first-person items are not drawn as occluders.
        if (!OutlineConfig.enabled || !OutlineConfig.mobBodyOcclusion) { FP_OCCLUDER_ENTRIES.clear(); return false; }
        // Only baked-model entries can occlude; BEWLR entries have no model.
        boolean hasModel = false;
        for (Entry e : FP_ENTRIES) if (e.model != null) { hasModel = true; break; }
        if (!hasModel) for (Entry e : FP_OCCLUDER_ENTRIES) if (e.model != null) { hasModel = true; break; }
        if (!hasModel) { FP_OCCLUDER_ENTRIES.clear(); return false; }
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        org.joml.Matrix4f savedProj = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix());
        org.joml.Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();
        net.minecraft.class_4597.class_4598 bufferSource = mc.method_22940().method_23000();
        boolean any = false;
        try {
            // The non-short-circuit |= makes both lists render even when the first one drew
            // something.
            any |= renderOccluderEntries(FP_ENTRIES, bufferSource, mvStack);
            any |= renderOccluderEntries(FP_OCCLUDER_ENTRIES, bufferSource, mvStack);
            if (any) MobBodyMaskFramebuffer.get().markFilled();
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: FP occluder render failed: {}", t.toString());
        } finally {
            mvStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, net.minecraft.class_8251.field_43360);
            mc.method_1522().method_1235(false);
            FP_OCCLUDER_ENTRIES.clear();
        }
        return any;
    }

    private static boolean renderOccluderEntries(java.util.List<Entry> entries, net.minecraft.class_4597.class_4598 bufferSource, org.joml.Matrix4fStack mvStack) {
        boolean any = false;
        for (Entry e : entries) {
            if (e.model == null) continue;
            // Each entry sets its own projection and draws immediately, so occluders are never
            // batched across projections.
            RenderSystem.setProjectionMatrix(e.proj, net.minecraft.class_8251.field_43360);
            mvStack.identity();
            RenderSystem.applyModelViewMatrix();
            // A fresh pose per entry; only its position matrix is set from the entry.
            net.minecraft.class_4587 ps = new net.minecraft.class_4587();
            ps.method_23760().method_23761().set(e.modelView);
            // The occluder render type depends on the model's method_4712 flag.
            net.minecraft.class_1921 rt = e.model.method_4712()
                    ? ViewDepthRenderType.OCCLUDER_DEPTH
                    : ViewDepthRenderType.ITEM_OCCLUDER_DEPTH;
            net.minecraft.class_4588 vc = bufferSource.getBuffer(rt);
            emitQuads(e.model, ps.method_23760(), vc, e.scale, e.light, e.colR, e.colG, e.colB);
            bufferSource.method_22994(rt);
            any = true;
        }
        return any;
    }

    public static void clear() { FP_ENTRIES.clear(); WORLD_ENTRIES.clear(); FP_OCCLUDER_ENTRIES.clear(); }

    private static boolean flushGroup(java.util.List<Entry> entries, boolean withItemDepth) {
        // An empty group returns false without binding the outline target or timing anything.
        if (entries.isEmpty()) return false;
        PerfProbe.add(withItemDepth ? PerfProbe.Counter.WORLD_ITEMS
                : PerfProbe.Counter.FP_ITEMS, entries.size());
        long rbT0 = PerfProbe.start();
        try {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        OutlineFramebuffer fb = OutlineFramebuffer.get();
        // Without an outline framebuffer the entries are dropped, nothing is bound, and the result
        // is false.
        if (fb == null) { entries.clear(); return false; }
        org.joml.Matrix4f savedProj = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix());
        org.joml.Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();
        // Clear and bind the outline framebuffer before opening the buffer source.
        fb.clearAndBind();

        net.minecraft.class_4597.class_4598 bufferSource = mc.method_22940().method_23000();

        // Identity model-view: entry poses already include the model-view.
        mvStack.identity();
        RenderSystem.applyModelViewMatrix();
        try {
            org.joml.Matrix4f curProj = null;
            boolean pending = false;
            for (Entry e : entries) {
                boolean projChanged = curProj == null || (e.proj != curProj && !e.proj.equals(curProj));
                // Draw the batched SILHOUETTE + ITEM_DEPTH buffers before a projection change (a batch
                // holds one projection) or before a BEWLR replay, which draws through its own buffers.
                if (pending && (projChanged || e.bewlr != null)) {
                    SILHOUETTE_BS.method_22994(SilhouetteRenderType.SILHOUETTE);
                    if (withItemDepth) ITEM_DEPTH_BS.method_22994(ViewDepthRenderType.ITEM_DEPTH);
                    pending = false;
                }
                if (projChanged) {
                    RenderSystem.setProjectionMatrix(e.proj, net.minecraft.class_8251.field_43360);
                    curProj = e.proj;
                }
                if (e.bewlr != null) {
                    // BEWLR item: replay its render in the outline color.
                    net.minecraft.class_4587 ps = new net.minecraft.class_4587();
                    ps.method_23760().method_23761().set(e.modelView);
                    BEWLRCapture.replay(bufferSource, e.bewlr, e.bewlrStack, e.bewlrContext, ps, e.light,
                            e.bewlrOverlay, false, e.colR, e.colG, e.colB);
                } else {
                    SCRATCH_POSE.method_23760().method_23761().set(e.modelView);
                    net.minecraft.class_4588 vc = SILHOUETTE_BS.getBuffer(SilhouetteRenderType.SILHOUETTE);
                    // With item depth, a cached mesh feeds both buffers in one pass.
                    FlatMesh mesh = withItemDepth ? meshFor(e.model) : null;
                    if (mesh != null) {
                        net.minecraft.class_4588 vcDepth = ITEM_DEPTH_BS.getBuffer(ViewDepthRenderType.ITEM_DEPTH);
                        emitFlatDual(mesh, SCRATCH_POSE.method_23760(), vc, vcDepth,
                                e.scale, e.light, e.colR, e.colG, e.colB);
                    } else {
                        emitQuads(e.model, SCRATCH_POSE.method_23760(), vc, e.scale, e.light, e.colR, e.colG, e.colB);
                        if (withItemDepth) {
                            net.minecraft.class_4588 vcDepth = ITEM_DEPTH_BS.getBuffer(ViewDepthRenderType.ITEM_DEPTH);
                            // The depth pass gets the same quads, tint and scale as the
                            // silhouette.
                            emitQuads(e.model, SCRATCH_POSE.method_23760(), vcDepth, e.scale, e.light, e.colR, e.colG, e.colB);
                        }
                    }
                    pending = true;
                }
            }
            if (pending) {
                SILHOUETTE_BS.method_22994(SilhouetteRenderType.SILHOUETTE);
                if (withItemDepth) ITEM_DEPTH_BS.method_22994(ViewDepthRenderType.ITEM_DEPTH);
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: deferred silhouette flush failed: {}", t.toString());
            // The target was already bound, so the result is true. The finally block still
            // restores matrices, rebinds the main target and clears the entries.
            return true; // bound, but partial/none drawn
        } finally {
            mvStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, net.minecraft.class_8251.field_43360);
            // rebind the main framebuffer
            mc.method_1522().method_1235(false);
            // Entries are cleared even after a failure, so a failed group is never retried next
            // flush.
            entries.clear();
        }
        return true;
        } finally {
            PerfProbe.end(PerfProbe.Slot.SILHOUETTE, rbT0);
        }
    }

    // Uses the cached flat mesh when available, else emits the model's quads per direction and then the unculled ones.
    private static void emitQuads(net.minecraft.class_1087 model, net.minecraft.class_4587.class_4665 pose, net.minecraft.class_4588 vc, float scale, int light, float colR, float colG, float colB) {
        FlatMesh mesh = meshFor(model);
        if (mesh != null) { emitFlat(mesh, pose, vc, scale, light, colR, colG, colB); return; }
        // The query order, each direction and then the unculled quads, matches buildMesh, so the
        // per-quad path and the flat mesh emit the same geometry.
        for (net.minecraft.class_2350 dir : RBO_DIRECTIONS) { RBO_RANDOM.method_43052(RBO_QUAD_SEED); for (net.minecraft.class_777 quad : model.method_4707(null, dir, RBO_RANDOM)) vc.method_22919(pose, quad, colR, colG, colB, scale, light, net.minecraft.class_4608.field_21444); }
        RBO_RANDOM.method_43052(RBO_QUAD_SEED); for (net.minecraft.class_777 quad : model.method_4707(null, null, RBO_RANDOM)) vc.method_22919(pose, quad, colR, colG, colB, scale, light, net.minecraft.class_4608.field_21444);
    }

    // Flattened vertex data of a baked model: positions as [x,y,z] and tex-coords as [u,v] per vertex.
    // Cached by model identity.
    private static final class FlatMesh { final int vertexCount; final float[] pos; final float[] uv;
        FlatMesh(int vc, float[] pos, float[] uv) { this.vertexCount = vc; this.pos = pos; this.uv = uv; } }
    /**
     * The cache is keyed by model identity, so a new model instance gets its own entry. Meshes for
     * replaced instances stay until invalidateMeshCache or the size limit drops them.
     */
    private static final java.util.IdentityHashMap<net.minecraft.class_1087, FlatMesh> MESH_CACHE = new java.util.IdentityHashMap<>();
    // Models seen once so far; a mesh is only built when a model is seen a second time.
    private static final java.util.IdentityHashMap<net.minecraft.class_1087, Boolean> MESH_SEEN = new java.util.IdentityHashMap<>();
    private static final int MESH_CACHE_MAX = 512;
    private static final int MESH_MAX_VERTS = 8192;
    private static final org.joml.Vector3f MESH_SCRATCH = new org.joml.Vector3f();
    /** Runtime switch for the cached mesh path. When off, every emit walks the model's quads. */
    public static volatile boolean flatCacheEnabled = true;
    /** Drops cached meshes and the seen-set. */
    public static void invalidateMeshCache() { MESH_CACHE.clear(); MESH_SEEN.clear(); }
    /** Returns the cached mesh of a model. The first sighting only records the model and returns null;
     *  the second builds and caches the mesh. Returns null when disabled or on any failure. */
    private static FlatMesh meshFor(net.minecraft.class_1087 model) {
        if (!flatCacheEnabled || model == null) return null; // disabled -> per-quad path
        FlatMesh cached = MESH_CACHE.get(model);
        if (cached != null) { PerfProbe.inc(PerfProbe.Counter.MESH_HIT); return cached; }
        PerfProbe.inc(PerfProbe.Counter.MESH_MISS);
        // put returns null only for a model not yet seen. Past 512 entries the whole seen-set is
        // dropped, so those models need two more sightings before a mesh is built.
        if (MESH_SEEN.put(model, Boolean.TRUE) == null) { if (MESH_SEEN.size() > MESH_CACHE_MAX) MESH_SEEN.clear(); return null; } // first sighting -> record only
        // second sighting -> build + cache
        try {
            FlatMesh built = buildMesh(model);
            if (built == null) return null;
            // The cache is dropped whole rather than evicted per entry. Because the check runs
            // before the put, it holds at most 513 meshes.
            if (MESH_CACHE.size() > MESH_CACHE_MAX) MESH_CACHE.clear();
            MESH_CACHE.put(model, built); return built;
        } catch (Throwable t) { return null; }
    }
    /** Queries the model's quads and flattens them into positions and tex-coords; null if empty or too large. */
    private static FlatMesh buildMesh(net.minecraft.class_1087 model) {
        java.util.List<net.minecraft.class_777> all = new java.util.ArrayList<>();
        for (net.minecraft.class_2350 dir : RBO_DIRECTIONS) { RBO_RANDOM.method_43052(RBO_QUAD_SEED); all.addAll(model.method_4707(null, dir, RBO_RANDOM)); }
        RBO_RANDOM.method_43052(RBO_QUAD_SEED); all.addAll(model.method_4707(null, null, RBO_RANDOM));
        // Baked quad data holds 8 ints per vertex: position at offsets 0..2, tex-coords at 4..5. A
        // quad of 32 ints is 4 vertices, so a six-quad cube gives 24 vertices, 72 position floats
        // and 48 uv floats.
        int vcount = 0; for (net.minecraft.class_777 q : all) vcount += q.method_3357().length / 8;
        // No mesh is built for an empty model or one over 8192 vertices. The caller then falls
        // back to walking the quads.
        if (vcount == 0 || vcount > MESH_MAX_VERTS) return null;
        float[] pos = new float[vcount * 3]; float[] uv = new float[vcount * 2]; int vi = 0;
        for (net.minecraft.class_777 q : all) { int[] d = q.method_3357(); int n = d.length / 8;
            for (int i = 0; i < n; i++) { int b = i * 8;
                pos[vi * 3] = Float.intBitsToFloat(d[b]); pos[vi * 3 + 1] = Float.intBitsToFloat(d[b + 1]); pos[vi * 3 + 2] = Float.intBitsToFloat(d[b + 2]);
                uv[vi * 2] = Float.intBitsToFloat(d[b + 4]); uv[vi * 2 + 1] = Float.intBitsToFloat(d[b + 5]); vi++; } }
        return new FlatMesh(vcount, pos, uv);
    }
    /** Emits a cached mesh into two vertex consumers, transforming each vertex once. */
    private static void emitFlatDual(FlatMesh m, net.minecraft.class_4587.class_4665 pose,
            net.minecraft.class_4588 vc1, net.minecraft.class_4588 vc2, float scale, int light, float colR, float colG, float colB) {
        // Each channel is multiplied by 255 and truncated, so 1.0 gives 255 and 0.5 gives 127.
        // Scale fills the first slot beside the three color channels, and inputs are expected in
        // 0..1.
        int packed = net.minecraft.class_5253.class_5254.method_27764((int) (scale * 255), (int) (colR * 255), (int) (colG * 255), (int) (colB * 255));
        org.joml.Matrix4f mat = pose.method_23761(); float[] pos = m.pos; float[] uv = m.uv;
        for (int i = 0; i < m.vertexCount; i++) {
            mat.transformPosition(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2], MESH_SCRATCH);
            float x = MESH_SCRATCH.x, y = MESH_SCRATCH.y, z = MESH_SCRATCH.z, u = uv[i * 2], v = uv[i * 2 + 1];
            // The normal is a fixed up-vector because the flat mesh keeps no per-quad normals.
            vc1.method_23919(x, y, z, packed, u, v, net.minecraft.class_4608.field_21444, light, 0f, 1f, 0f);
            vc2.method_23919(x, y, z, packed, u, v, net.minecraft.class_4608.field_21444, light, 0f, 1f, 0f);
        }
        // Every vertex is written to both consumers, so the count is doubled.
        PerfProbe.add(PerfProbe.Counter.VERTS, m.vertexCount * 2L);
    }

    /** Emits a cached mesh into one vertex consumer. */
    private static void emitFlat(FlatMesh m, net.minecraft.class_4587.class_4665 pose,
            net.minecraft.class_4588 vc, float scale, int light, float colR, float colG, float colB) {
        int packed = net.minecraft.class_5253.class_5254.method_27764((int) (scale * 255), (int) (colR * 255), (int) (colG * 255), (int) (colB * 255));
        org.joml.Matrix4f mat = pose.method_23761(); float[] pos = m.pos; float[] uv = m.uv;
        for (int i = 0; i < m.vertexCount; i++) {
            mat.transformPosition(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2], MESH_SCRATCH);
            vc.method_23919(MESH_SCRATCH.x, MESH_SCRATCH.y, MESH_SCRATCH.z, packed, uv[i * 2], uv[i * 2 + 1], net.minecraft.class_4608.field_21444, light, 0f, 1f, 0f);
        }
        PerfProbe.add(PerfProbe.Counter.VERTS, m.vertexCount);
    }
}
