package com.cytador.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.CytaDor;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.fb.MobBodyMaskFramebuffer;
import com.cytador.client.fb.PlayerMaskFramebuffer;
import com.cytador.mixin.LivingEntityRendererAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1007;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5498;
import net.minecraft.class_742;
import net.minecraft.class_8251;
import net.minecraft.class_922;
import net.minecraft.class_9799;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Remplit le masque du joueur local et le masque d'occlusion des corps de mobs
 * utilisés par le contour.
 */
public final class PlayerMaskRenderer {

    /** True pendant une capture : les rendus d'entités déclenchés par la capture sont ignorés. */
    public static volatile boolean captureActive = false;

    /** Une seule fois (pas de spam) : un replay de corps de mob a échoué. */
    private static boolean rbMobReplayWarned = false;

    /** Types d'entités écartés de l'occlusion après un échec de replay. */
    private static final Set<class_1299<?>> rbSkipOcclusion = ConcurrentHashMap.newKeySet();

    public static volatile boolean maskItemPass = false;

    private PlayerMaskRenderer() {
    }

    // ── Occlusion décalée du corps de mob ───────────────────────────────────
    /**
     * Un corps de mob en attente : il n'est pas rastérisé immédiatement mais
     * rejoué plus tard par {@link #flushDeferredMobBodies}.
     */
    private static final class MobEntry {
        final class_922<?, ?> renderer;
        final class_1309 entity;
        final float yaw;
        final float partialTick;
        final int light;
        final Matrix4f modelView;
        final Matrix4f proj;

        MobEntry(class_922<?, ?> renderer,
                 class_1309 entity, float yaw,
                 float partialTick, int light, Matrix4f modelView,
                 Matrix4f proj) {
            this.renderer = renderer;
            this.entity = entity;
            this.yaw = yaw;
            this.partialTick = partialTick;
            this.light = light;
            this.modelView = modelView;
            this.proj = proj;
        }
    }

    /**
     * Replay différé d'une primitive de masque, rejoué via {@link #flushDeferredPlayerMask}.
     */
    @FunctionalInterface
    public interface MaskReplay {
        /**
         * @param poseStack pose reconstruite à partir de la matrice capturée.
         * @param bufferSources source qui route tout ce que le renderer écrit
         *                      vers les RenderTypes du masque.
         * @param light packedLight capturé.
         */
        void render(class_4587 poseStack,
                    class_4597 bufferSources,
                    int light);
    }

    /**
     * Filled by onEntityRendered and emptied by flushDeferredMobBodies or clearDeferredMobBodies;
     * this plain list has no synchronization.
     */
    private static final List<MobEntry> MOB_ENTRIES = new ArrayList<>();

    /** Un replay de masque différé : matrice MV/P capturées + rendu. */
    private static final class MaskEntry {
        final Matrix4f modelView;
        final Matrix4f proj;
        final int light;
        final MaskReplay replay;

        MaskEntry(Matrix4f modelView, Matrix4f proj,
                  int light, MaskReplay replay) {
            this.modelView = modelView;
            this.proj = proj;
            this.light = light;
            this.replay = replay;
        }
    }

    private static final List<MaskEntry> MASK_ENTRIES = new ArrayList<>();

    /**
     * Enregistre un replay de masque ; {@link #flushDeferredPlayerMask} le rejoue
     * avec les matrices capturées.
     */
    public static void addDeferredMask(Matrix4f modelView, Matrix4f proj,
                                       int light, MaskReplay replay) {
        // The matrices are stored by reference, not copied; callers pass their own copies, as the
        // local-player path does.
        MASK_ENTRIES.add(new MaskEntry(modelView, proj, light, replay));
    }

    // Tampons de capture du bras : remplis pendant le rendu, dessinés ensuite dans le masque joueur.
    private static final class_9799 ARM_MASK_BYTES = new class_9799(262144);
    private static final class_9799 ARM_AUX_BYTES = new class_9799(262144);
    private static final class_4597.class_4598 ARM_MASK_BS =
            class_4597.method_22991(ARM_MASK_BYTES);
    private static final class_4597.class_4598 ARM_AUX_BS =
            class_4597.method_22991(ARM_AUX_BYTES);
    private static volatile boolean hasArmCapture = false;
    private static Matrix4f armProj = new Matrix4f();

    /** Alterne entre les deux RenderTypes du masque, quel que soit le RenderType demandé. */
    private static final class ArmCaptureWrap implements class_4597 {
        private boolean useAux = false;
        @Override
        public class_4588 getBuffer(class_1921 ignored) {
            // The flag flips before the choice, so the first request gets the auxiliary type, the
            // second the main one, and so on. A new wrapper is made per render, so each one starts
            // at auxiliary.
            useAux = !useAux;
            return useAux
                    ? ARM_AUX_BS.getBuffer(PlayerMaskRenderType.MASK_AUX)
                    : ARM_MASK_BS.getBuffer(PlayerMaskRenderType.MASK);
        }
    }

    public static class_4597 armCaptureBuffer() {
        return new ArmCaptureWrap();
    }

    public static void markArmCaptured(Matrix4f proj) {
        // Copied so a later change to the caller's matrix does not alter the stored arm
        // projection.
        armProj = new Matrix4f(proj);
        hasArmCapture = true;
    }

    /** Dessine tout de suite la capture du bras dans le masque joueur, sous la projection donnée. */
    public static void drawArmCaptureInline(Matrix4f proj) {
        class_310 mc = class_310.method_1551();
        PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack savedMv = RenderSystem.getModelViewStack();
        // Pushed so the identity set below is undone by the pop in the finally.
        savedMv.pushMatrix();
        try {
            // Same rule as the direct player path: clear only an empty mask, else bind and add to
            // it.
            if (!maskFb.hasContent()) maskFb.clearAndBind(); else maskFb.getTarget().method_1235(false);
            RenderSystem.setProjectionMatrix(proj, class_8251.field_43360);
            savedMv.identity();
            RenderSystem.applyModelViewMatrix();
            ARM_MASK_BS.method_22993();
            ARM_AUX_BS.method_22993();
            maskFb.markFilled();
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: inline arm capture draw failed: {}", t.toString());
        } finally {
            savedMv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, class_8251.field_43360);
            // Rebinds the main framebuffer even after a failure.
            mc.method_1522().method_1235(false);
        }
    }

    /** Abandonne les replays de masque en attente et la capture du bras. */
    public static void clearDeferredPlayerMask() {
        MASK_ENTRIES.clear();
        // The arm buffers are ended only when a capture is pending. Errors are ignored so the flag
        // is still cleared.
        if (hasArmCapture) {
            try {
                ARM_MASK_BS.method_22993();
                ARM_AUX_BS.method_22993();
            } catch (Throwable ig) { /* */ }
            hasArmCapture = false;
        }
    }

    /**
     * Appelé pour chaque entité rendue : masque du joueur local, ou corps de mob
     * mis en attente pour l'occlusion.
     */
    public static void onEntityRendered(class_922<?, ?> renderer,
                                        class_1309 entity,
                                        float partialTick,
                                        class_4587 poseStack,
                                        int packedLight) {
        // Replays call the entity renderer again, and that re-enters this hook. Without this
        // guard, each replay would queue new entries into the list being iterated, or would draw
        // the player mask recursively.
        if (captureActive) return;
        if (!OutlineConfig.enabled) return;
        if (!OutlineCompositor.ringPathActive()) return;
        class_310 mc = class_310.method_1551();
        if (entity == mc.field_1724) {
            if (renderer instanceof class_1007 pr
                    && entity instanceof class_742 player) {
                astoutline$localPlayerMask(pr, player, partialTick, poseStack, packedLight, mc);
            }
            return;
        }
        if (!OutlineConfig.mobBodyOcclusion) return;
        if (!OutlineTargets.shouldOutline(entity.method_6047())
                && !OutlineTargets.shouldOutline(entity.method_6079())) return;
        // Sous shader pack, une projection orthographique (m33 = 1) n'est pas la vue caméra.
        if (IrisCompat.isShaderPackActive() && RenderSystem.getProjectionMatrix().m33() > 0.5f) return;
        // The model-view is captured as RenderSystem's model-view times the current pose, and both
        // matrices are copied because the live ones change before the flush. The replay then runs
        // with an identity model-view stack.
        MOB_ENTRIES.add(new MobEntry(renderer, entity,
                class_3532.method_17821(partialTick, entity.field_6220, entity.field_6283),
                partialTick, packedLight,
                new Matrix4f(RenderSystem.getModelViewMatrix())
                        .mul(poseStack.method_23760().method_23761()),
                new Matrix4f(RenderSystem.getProjectionMatrix())));
    }

    /** Le propre corps du joueur local : masque joueur, ou occludeur selon la caméra. */
    private static void astoutline$localPlayerMask(class_1007 renderer,
                                                   class_742 player,
                                                   float partialTick,
                                                   class_4587 poseStack,
                                                   int packedLight,
                                                   class_310 mc) {
        boolean shaders = IrisCompat.isShaderPackActive();
        // Under a shader pack, the player mask is made only when the config allows it.
        if (shaders && !OutlineConfig.playerMaskUnderShaders) return;
        class_5498 view = mc.field_1690.method_31044();
        // In view mode field_26664, no mask or occluder is recorded for the local player.
        if (view == class_5498.field_26664) return;
        if (view == class_5498.field_26666) {
            // Dans cette vue le corps du joueur local sert d'occludeur, comme un mob.
            if (OutlineConfig.mobBodyOcclusion) {
                MOB_ENTRIES.add(new MobEntry(renderer, player,
                        class_3532.method_17821(partialTick, player.field_6220, player.field_6283),
                        partialTick, packedLight,
                        new Matrix4f(RenderSystem.getModelViewMatrix())
                                .mul(poseStack.method_23760().method_23761()),
                        new Matrix4f(RenderSystem.getProjectionMatrix())));
            }
            return;
        }
        if (shaders) {
            // Sous shader pack : rejoué plus tard via flushDeferredPlayerMask.
            Matrix4f modelView = new Matrix4f(
                    RenderSystem.getModelViewMatrix())
                    .mul(poseStack.method_23760().method_23761());
            Matrix4f proj = new Matrix4f(
                    RenderSystem.getProjectionMatrix());
            // Read at capture time so the later replay uses this rotation, not whatever the player
            // has when the flush runs.
            float yRot = player.method_36454();
            addDeferredMask(modelView, proj, packedLight,
                    (ps, bs, light) -> renderBaseModelOnly(renderer,
                            () -> renderer.method_4215(player, yRot, partialTick, ps, bs, light)));
            return;
        }

        // Sans shader : rendu direct dans le masque, sur une copie isolée de la pose.
        class_4587 isolated = new class_4587();
        // A fresh pose holding copies of the pose and normal matrices, so the renderer's pushes
        // and translations cannot alter the caller's stack.
        isolated.method_23760().method_23761().set(poseStack.method_23760().method_23761());
        isolated.method_23760().method_23762().set(poseStack.method_23760().method_23762());
        // Set before drawing because method_4215 re-enters onEntityRendered for the same player.
        // The finally clears it even if the draw throws.
        captureActive = true;
        try {
            PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
            // Clears only when the mask is still empty; otherwise it binds it and draws over the
            // existing content.
            if (!maskFb.hasContent()) maskFb.clearAndBind(); else maskFb.getTarget().method_1235(false);
            class_4597 maskBs = new ArmCaptureWrap();
            renderBaseModelOnly(renderer,
                    () -> renderer.method_4215(player, player.method_36454(), partialTick, isolated, maskBs, packedLight));
            ARM_MASK_BS.method_22993();
            ARM_AUX_BS.method_22993();
            PlayerMaskFramebuffer.get().markFilled();
            // Rebinds the main framebuffer so later rendering does not land in the mask.
            mc.method_1522().method_1235(false);
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: player mask capture failed: {}", t.toString());
            // A failed capture resets the mask so that a half-drawn one is not used.
            PlayerMaskFramebuffer.get().reset();
        } finally {
            captureActive = false;
        }
    }

    // ── Flush corps→mobs ────────────────────────────────────────────────────

    /**
     * Vide la liste des corps de mobs en attente sans les rejouer.
     */
    public static void clearDeferredMobBodies() {
        MOB_ENTRIES.clear();
    }

    private static boolean layersWarned;

    /**
     * Liste des layers du renderer via le mixin {@link LivingEntityRendererAccessor},
     * ou null si le mixin n'est pas appliqué.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> astoutline$layers(
            class_922<?, ?> r) {
        if (r instanceof LivingEntityRendererAccessor acc) {
            return (List<Object>) (List<?>) acc.astoutline$getLayers();
        }
        // Warns only once; every later call quietly returns null.
        if (!layersWarned) {
            layersWarned = true;
            CytaDor.LOGGER.warn(
                    "AS-Outline: LivingEntityRendererAccessor non appliqué "
                        + "→ occludeur mob rendu avec layers (fuite possible des carquois modés)");
        }
        return null;
    }

    /** Exécute le rendu avec les layers retirés temporairement, puis les restaure. */
    @SuppressWarnings("unchecked")
    public static void renderBaseModelOnly(class_922<?, ?> renderer,
                                           Runnable render) {
        // The copy is taken before clearing and restored in the finally, even if the render
        // throws. When the accessor is missing, the render runs with its layers intact.
        List<Object> rawLayers = astoutline$layers(renderer);
        List<?> savedLayers = (rawLayers != null)
                ? new ArrayList<>((List<?>) rawLayers)
                : null;
        if (savedLayers != null) {
            // The renderer's own list is emptied in place, so the render sees no layers at all.
            rawLayers.clear();
        }
        try {
            render.run();
        } finally {
            if (savedLayers != null) {
                ((List) rawLayers).clear();
                ((List) rawLayers).addAll(savedLayers);
            }
        }
    }

    /** Alterne entre les deux RenderTypes d'occludeur, quel que soit le RenderType demandé. */
    private static final class OccluderCaptureWrap implements class_4597 {
        private boolean useAux = false;
        @Override
        public class_4588 getBuffer(class_1921 ignored) {
            // Same alternation as the arm wrapper: auxiliary first, then main.
            useAux = !useAux;
            return useAux
                    ? OCC_AUX_BS.getBuffer(ViewDepthRenderType.OCCLUDER_DEPTH_AUX)
                    : OCC_BS.getBuffer(ViewDepthRenderType.OCCLUDER_DEPTH);
        }
    }

    // Tampons propres de l'occludeur, séparés des tampons de frame.
    private static final class_9799 OCC_BYTES = new class_9799(524288);
    private static final class_9799 OCC_AUX_BYTES = new class_9799(524288);
    private static final class_4597.class_4598 OCC_BS =
            class_4597.method_22991(OCC_BYTES);
    private static final class_4597.class_4598 OCC_AUX_BS =
            class_4597.method_22991(OCC_AUX_BYTES);

    // Passe à true après un échec du flush groupé : on flushe alors après chaque mob.
    private static boolean rbOccluderSafeMode = false;

    /**
     * Ends both occluder types on their own buffers, drawing into whatever framebuffer is bound.
     */
    private static void rbFlushOccluder() {
        OCC_BS.method_22994(ViewDepthRenderType.OCCLUDER_DEPTH);
        OCC_AUX_BS.method_22994(ViewDepthRenderType.OCCLUDER_DEPTH_AUX);
    }

    /**
     * Rejoue les corps de mob en attente dans le masque d'occlusion.
     * Les entrées sont vidées après le flush.
     *
     * @return true si au moins un corps a été dessiné.
     */
    public static boolean flushDeferredMobBodies() {
        // Disabled paths still drop the queue; otherwise it would grow each frame with nothing
        // draining it.
        if (!OutlineConfig.enabled) { MOB_ENTRIES.clear(); return false; }
        if (!OutlineConfig.mobBodyOcclusion) { MOB_ENTRIES.clear(); return false; }
        if (!OutlineCompositor.ringPathActive()) { MOB_ENTRIES.clear(); return false; }
        long rbT0 = PerfProbe.start();
        try {
        class_310 mc = class_310.method_1551();
        MobBodyMaskFramebuffer maskFb = MobBodyMaskFramebuffer.get();
        class_4597.class_4598 bs =
                mc.method_22940().method_23000();
        Matrix4f savedProj = new Matrix4f(
                RenderSystem.getProjectionMatrix());
        Matrix4fStack savedMv =
                RenderSystem.getModelViewStack();
        savedMv.pushMatrix();
        captureActive = true;
        boolean any = false;
        try {
            // Done before clearAndBind, so pending vertices are drawn into the previously bound
            // target and not into the mask.
            bs.method_22993(); // no stale world-pass leak into the first body vertices
            maskFb.clearAndBind();
            // Entrées regroupées par projection : on ne flushe l'occludeur qu'au changement de projection.
            Matrix4f curProj = null;
            boolean pending = false;
            for (MobEntry e : MOB_ENTRIES) {
                if (rbSkipOcclusion.contains(e.entity.method_5864())) continue; // type écarté après un échec
                try {
                    // The reference check runs first, then value equality. Consecutive entries
                    // with an equal projection share one batch, so the occluder buffers are ended
                    // only when the projection changes.
                    if (curProj == null || (e.proj != curProj && !e.proj.equals(curProj))) {
                        if (pending) { rbFlushOccluder(); pending = false; }
                        RenderSystem.setProjectionMatrix(e.proj, class_8251.field_43360);
                        savedMv.identity(); // entry matrices already contain the viewer-relative camera term.

                        RenderSystem.applyModelViewMatrix();
                        curProj = e.proj;
                    }
                    class_4587 ps = new class_4587();
                    ps.method_23760().method_23761().set(e.modelView);
                    // The normal matrix is rebuilt from the captured 4x4 matrix, since the entry
                    // stores no separate normal matrix.
                    ps.method_23760().method_23762().set(new Matrix3f(e.modelView).normal());
                    // Raw type so the call accepts a class_1309 entity whatever the renderer's
                    // type arguments are.
                    class_922 renderer = e.renderer;
                    class_4597 maskBs = new OccluderCaptureWrap();
                    renderBaseModelOnly(renderer, () -> {
                        renderer.method_4054(e.entity, e.yaw, e.partialTick, ps, maskBs, e.light);
                        // Ends the main buffer source inside the render. Anything written to it
                        // during this body is therefore drawn under this entry's projection,
                        // before the next entry changes it.
                        bs.method_22993();
                    });
                    if (rbOccluderSafeMode) rbFlushOccluder(); // mode sûr = flush par mob
                    else pending = true; // flush différé jusqu'au prochain changement de projection
                    PerfProbe.inc(PerfProbe.Counter.MOBS);
                    any = true;
                } catch (Throwable t) {
                    // The failing entity's type is skipped in every later flush. This static set
                    // is never emptied here, so the exclusion lasts as long as the class.
                    try { rbSkipOcclusion.add(e.entity.method_5864()); } catch (Throwable ig) { /* */ }
                    if (!rbMobReplayWarned) {
                        rbMobReplayWarned = true;
                        CytaDor.LOGGER.warn("AS-Outline: mob body replay failed "
                                + "(entité au format de vertex incompatible → écartée de l'occlusion ; logs suivants supprimés): {}", t.toString());
                    }
                }
            }
            if (pending) { // flush du dernier groupe
                try { rbFlushOccluder(); } catch (Throwable t) {
                    // Safe mode is never switched back off here. From now on each body is ended on
                    // its own, so a later failure points at a single entity.
                    rbOccluderSafeMode = true;
                    CytaDor.LOGGER.warn("AS-Outline: flush groupé de l'occludeur échoué → passage en mode sûr (flush par mob) pour identifier l'entité fautive: {}", t.toString());
                }
            }
            // The mask was cleared above but is marked filled only if some body was drawn.
            if (any) maskFb.markFilled();
            return any;
        } finally {
            // Runs even after an exception, so vertices left in the occluder buffers or on the
            // main source do not reach the next frame. Errors are swallowed so the state restore
            // below still runs.
            try { rbFlushOccluder(); } catch (Throwable ig) { /* */ }
            try { bs.method_22994(ViewDepthRenderType.OCCLUDER_DEPTH); } catch (Throwable ig) { /* */ }
            try { bs.method_22994(ViewDepthRenderType.OCCLUDER_DEPTH_AUX); } catch (Throwable ig) { /* */ }
            captureActive = false;
            savedMv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, class_8251.field_43360);
            mc.method_1522().method_1235(false);
            // Cleared on every path, exceptions included, so entries never carry into the next
            // frame.
            MOB_ENTRIES.clear();
        }
        } finally {
            PerfProbe.end(PerfProbe.Slot.MOB_BODIES, rbT0);
        }
    }

    // ── Flush joueur→joueur ───────────────────────────────────────────────────

    /**
     * Rejoue les masques différés et la capture du bras dans le masque joueur,
     * chaque entrée sous sa projection capturée. Les entrées sont vidées ensuite.
     *
     * @return true si quelque chose a été dessiné.
     */
    public static boolean flushDeferredPlayerMask() {
        // With nothing queued, this returns without binding or clearing the mask.
        if (MASK_ENTRIES.isEmpty() && !hasArmCapture) return false;
        class_310 mc = class_310.method_1551();
        PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
        class_4597.class_4598 bs =
                mc.method_22940().method_23000();
        // Garder une copie stable : la projection sera modifiée pendant le replay.
        Matrix4f savedProj = new Matrix4f(
                RenderSystem.getProjectionMatrix());
        Matrix4fStack savedMv =
                RenderSystem.getModelViewStack();
        savedMv.pushMatrix();
        captureActive = true;
        boolean any = false;
        try {
            // The mask is cleared here, so content drawn into it earlier by the direct or inline
            // paths is replaced by this replay.
            maskFb.clearAndBind();
            // For each capture : substitute the captured proj, replay through the
            // alternating mask source, then end each PlayerMaskRenderType so the
            // draw hits our framebuffer.
            for (MaskEntry e : MASK_ENTRIES) {
                try {
                    RenderSystem.setProjectionMatrix(e.proj, class_8251.field_43360);
                    // The camera term is already in the captured modelView, so the
                    // modelView stack stays identity for the replay.
                    savedMv.identity();

                    RenderSystem.applyModelViewMatrix();
                    class_4587 ps = new class_4587();

                    ps.method_23760().method_23761().set(e.modelView);
                    // Fresh normal matrix derived from the captured modelView.
                    ps.method_23760().method_23762().set(new Matrix3f(e.modelView).normal());

                    class_4597 maskBs =
                        new AlternatingMaskBufferSource(bs);
                    e.replay.render(ps, maskBs, e.light);
                    // Flush only our PlayerMaskRenderTypes.
                    bs.method_22994(PlayerMaskRenderType.MASK);
                    bs.method_22994(PlayerMaskRenderType.MASK_AUX);
                    any = true;
                } catch (Throwable t) {
                    CytaDor.LOGGER.warn("AS-Outline: player mask replay failed: {}", t.toString());
                }
            }
            if (hasArmCapture) {
                try {
                    RenderSystem.setProjectionMatrix(armProj, class_8251.field_43360);
                    savedMv.identity();
                    RenderSystem.applyModelViewMatrix();
                    ARM_MASK_BS.method_22993();
                    ARM_AUX_BS.method_22993();
                    any = true;
                } catch (Throwable t) {
                    CytaDor.LOGGER.warn("AS-Outline: HMI arm capture draw failed: {}", t.toString());
                } finally {
                    // Cleared even if the draw throws, so a capture is drawn at most once.
                    hasArmCapture = false;
                }
            }
            // The mask counts as filled only if at least one replay or the arm draw succeeded.
            if (any) maskFb.markFilled();
        } finally {
            captureActive = false;
            savedMv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, class_8251.field_43360);
            mc.method_1522().method_1235(false);

            MASK_ENTRIES.clear();
        }
        return any;
    }

    /** {@code MultiBufferSource} qui alterne {@link PlayerMaskRenderType#MASK_AUX} /
     *  {@link PlayerMaskRenderType#MASK} à chaque {@code getBuffer} ; le RenderType
     *  demandé par l'appelant est ignoré. */
    private static final class AlternatingMaskBufferSource implements class_4597 {
        private final class_4597.class_4598 bs;
        private boolean useAux = false;
        AlternatingMaskBufferSource(class_4597.class_4598 bs) { this.bs = bs; }
        @Override
        public class_4588 getBuffer(class_1921 ignored) {
            // Same order: auxiliary on the first call, main on the second.
            useAux = !useAux;
            return bs.getBuffer(useAux
                    ? PlayerMaskRenderType.MASK_AUX
                    : PlayerMaskRenderType.MASK);
        }
    }
}
