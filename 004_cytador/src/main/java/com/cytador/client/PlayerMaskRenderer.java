package com.cytador.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.cytador.CytaDor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Occlusion capture for outlined held items: re-renders entity bodies (with their layers hidden) into
 * offscreen mask framebuffers. The local player goes into {@link PlayerMaskFramebuffer} (eagerly without
 * shaders, deferred to {@link #flushDeferredPlayerMask} under Iris); other players and mobs holding an
 * outlined item are deferred and replayed into {@link MobBodyMaskFramebuffer} by
 * {@link #flushDeferredMobBodies}.
 *
 * <p>{@code captureActive} is set while a mask re-render runs, so the render event handlers do not
 * capture the re-render itself.</p>
 */
@EventBusSubscriber(modid = "astoutline", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class PlayerMaskRenderer {

    /**
     * True while a mask re-render is in progress (eager player capture or an end-of-frame flush);
     * the render event handlers ignore entities rendered while it is set.
     */
    public static volatile boolean captureActive = false;

    public static volatile boolean maskItemPass = false;

    /**
     * One deferred body capture (other player or mob), replayed at end-of-frame in
     * {@link #flushDeferredMobBodies} into its own framebuffer ({@link MobBodyMaskFramebuffer}).
     */
    private static final class MobEntry {
        final LivingEntityRenderer<?, ?> renderer;
        final LivingEntity entity;
        final float yaw;
        final float partialTick;
        final int light;
        final Matrix4f modelView; // camera-relative: RenderSystem view * geometry pose
        final Matrix4f proj;

        MobEntry(LivingEntityRenderer<?, ?> renderer, LivingEntity entity, float yaw, float partialTick,
                 int light, Matrix4f modelView, Matrix4f proj) {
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
     * Render action used by the deferred capture: re-issues a render with the given pose stack, buffer
     * source and light.
     */
    @FunctionalInterface
    public interface MaskReplay {
        void render(PoseStack handPose, MultiBufferSource bs, int light);
    }

    /**
     * Filled by the render handlers during a frame. Only flushDeferredMobBodies and
     * clearDeferredMobBodies empty it, so one of them must run every frame or entries pile up.
     */
    private static final List<MobEntry> MOB_ENTRIES = new ArrayList<>();

    /**
     * One deferred capture target. Holds a camera-relative view matrix, the projection and a replay
     * lambda; replayed at end-of-frame in {@link #flushDeferredPlayerMask}.
     */
    private static final class MaskEntry {
        final Matrix4f modelView; // camera-relative: RenderSystem view * geometry pose
        final Matrix4f proj;
        final int light;
        final MaskReplay replay;

        MaskEntry(Matrix4f modelView, Matrix4f proj, int light, MaskReplay replay) {
            this.modelView = modelView;
            this.proj = proj;
            this.light = light;
            this.replay = replay;
        }
    }
    /**
     * Emptied only by flushDeferredPlayerMask and clearDeferredPlayerMask.
     */
    private static final List<MaskEntry> MASK_ENTRIES = new ArrayList<>();

    /**
     * Defer one mask capture (view matrix + projection + replay lambda), replayed at end-of-frame in
     * flushDeferredPlayerMask.
     */
    public static void addDeferredMask(Matrix4f modelView, Matrix4f proj, int light, MaskReplay replay) {
        MASK_ENTRIES.add(new MaskEntry(modelView, proj, light, replay));
    }

    // Separate immediate buffers for the arm capture (mask + aux); flushed explicitly via endBatch().
    private static final ByteBufferBuilder ARM_MASK_BYTES = new ByteBufferBuilder(256 * 1024);
    private static final ByteBufferBuilder ARM_AUX_BYTES = new ByteBufferBuilder(256 * 1024);
    /**
     * Each immediate source only ever gets one render type, so alternating MASK and MASK_AUX never
     * makes one source end the other's pending batch. The geometry stays buffered until endBatch
     * is called on it.
     */
    private static final MultiBufferSource.BufferSource ARM_MASK_BS = MultiBufferSource.immediate(ARM_MASK_BYTES);
    private static final MultiBufferSource.BufferSource ARM_AUX_BS = MultiBufferSource.immediate(ARM_AUX_BYTES);

    // Set once arm geometry has been captured into the arm buffers and not drawn yet.
    private static volatile boolean hasArmCapture = false;
    
    // Projection the captured arm geometry is drawn with
    private static Matrix4f armProj = new Matrix4f();

    /**
     * Buffer source alternating between the arm mask and aux buffers on each call; the requested
     * render type is ignored.
     */
    private static final class ArmCaptureWrap implements MultiBufferSource {
        private boolean useAux = false;

        @Override
        public VertexConsumer getBuffer(RenderType ignored) {
            // The flag flips before it is read, so the first call returns AUX: calls 1, 2, 3 give
            // AUX, MASK, AUX. Which part lands in which buffer depends on the order in which the
            // renderer asks for buffers.
            this.useAux = !this.useAux;
            return this.useAux
                    ? ARM_AUX_BS.getBuffer(PlayerMaskRenderType.MASK_AUX)
                    : ARM_MASK_BS.getBuffer(PlayerMaskRenderType.MASK);
        }
    }

    /** New buffer source alternating mask/aux (per call) for the arm capture. */
    public static MultiBufferSource armCaptureBuffer() {
        return new ArmCaptureWrap();
    }

    /** Flags the arm capture; the buffers are drawn in {@link #flushDeferredPlayerMask}. */
    public static void markArmCaptured(Matrix4f proj) {
        // Copy of the projection active when the arm is drawn.
        armProj = new Matrix4f(proj);
        hasArmCapture = true;
    }

    /**
     * Draws the captured arm geometry into the player mask framebuffer right away, with the given
     * projection and an identity model-view.
     */
    public static void drawArmCaptureInline(Matrix4f proj) {
        Minecraft mc = Minecraft.getInstance();
        PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();

        // Copied because the projection is replaced below and restored from this copy in the
        // finally.
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();
        try {
            // The first writer in a frame clears the mask; later writers bind without clearing and
            // add to it.
            if (!maskFb.hasContent()) {
                maskFb.clearAndBind();
            } else {
                maskFb.getTarget().bindWrite(false);
            }
            RenderSystem.setProjectionMatrix(proj, VertexSorting.DISTANCE_TO_ORIGIN);
            // The buffered vertices are drawn with an identity model-view, so they must already
            // carry their full transform.
            mvStack.identity();
            RenderSystem.applyModelViewMatrix();
            ARM_MASK_BS.endBatch();
            ARM_AUX_BS.endBatch();
            maskFb.markFilled();
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: inline arm capture draw failed: {}", t.toString());
        } finally {
            mvStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, VertexSorting.DISTANCE_TO_ORIGIN);
            // The main target is bound again in every case, so later rendering does not go into
            // the mask.
            mc.getMainRenderTarget().bindWrite(false);
        }
    }

    /** Drops the deferred player mask entries and ends any pending arm capture buffers. */
    public static void clearDeferredPlayerMask() {
        MASK_ENTRIES.clear();

        // Ending the batches is what empties the arm buffers. Errors are swallowed so
        // hasArmCapture is always reset.
        if (hasArmCapture) {
            try {
                ARM_MASK_BS.endBatch();
                ARM_AUX_BS.endBatch();
            } catch (Throwable ignored) {}
            hasArmCapture = false;
        }
    }

    private PlayerMaskRenderer() {}

    @SubscribeEvent
    public static void onPlayerRendered(RenderPlayerEvent.Post event) {
        if (captureActive) return; // re-render guard
        if (!OutlineConfig.enabled) return;

        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        if (!(event.getRenderer() instanceof PlayerRenderer renderer)) return;

        Minecraft mc = Minecraft.getInstance();
        if (player != mc.player) {
            // OTHER PLAYER (mobBodyOcclusion): an outlined item held by another player gets that
            // player's body deferred as an occluder.
            if (OutlineConfig.mobBodyOcclusion
                    && (OutlineTargets.shouldOutline(player.getMainHandItem())
                        || OutlineTargets.shouldOutline(player.getOffhandItem()))) {
                if (IrisCompat.isShaderPackActive()) {
                    // A perspective projection has m33 of 0 and an orthographic one has 1, so the
                    // 0.5 threshold only tells those two kinds apart.
                    boolean fp = RenderSystem.getProjectionMatrix().m33() > 0.5F; // under shaders: skip when m33 > 0.5
                    if (fp) return;
                }
                // The live view is copied and the entity pose multiplied in, giving the
                // camera-relative matrix the replay uses instead of whatever RenderSystem holds
                // then.
                Matrix4f mv = new Matrix4f(RenderSystem.getModelViewMatrix())
                        .mul(event.getPoseStack().last().pose());
                Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
                // rotLerp takes the short way round: from 350 to 10 at partial 0.5 it gives 360,
                // not 180.
                float yaw = Mth.rotLerp(event.getPartialTick(), player.yBodyRotO, player.yBodyRot);
                MOB_ENTRIES.add(new MobEntry(renderer, player, yaw, event.getPartialTick(),
                        event.getPackedLight(), mv, proj));
            }
            return;
        }

        boolean shaders = IrisCompat.isShaderPackActive();

        // Under shaders the player mask capture is opt-in (playerMaskUnderShaders).
        if (shaders && !OutlineConfig.playerMaskUnderShaders) return;

        // First person: no body capture. Third person front: only the deferred body occluder
        // (when mobBodyOcclusion is on), not the player mask.
        CameraType camType = mc.options.getCameraType();
        if (camType == CameraType.FIRST_PERSON) {
            return;
        }
        if (camType == CameraType.THIRD_PERSON_FRONT) {
            if (OutlineConfig.mobBodyOcclusion) {
                Matrix4f mv = new Matrix4f(RenderSystem.getModelViewMatrix())
                        .mul(event.getPoseStack().last().pose());
                Matrix4f projMat = new Matrix4f(RenderSystem.getProjectionMatrix());
                float bodyYaw = Mth.rotLerp(event.getPartialTick(), player.yBodyRotO, player.yBodyRot);
                MOB_ENTRIES.add(new MobEntry(renderer, player, bodyYaw, event.getPartialTick(),
                        event.getPackedLight(), mv, projMat));
            }
            return;
        }

        if (shaders) {
            // DEFERRED under Iris: capture the live pose and projection and replay them at end-of-frame
            // with the layers hidden and the mask buffers.
            Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(event.getPoseStack().last().pose());
            Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
            // Yaw and partial tick are read now, so the lambda replays this frame's values.
            float yRot = player.getYRot();
            float partial = event.getPartialTick();
            addDeferredMask(modelView, proj, event.getPackedLight(),
                    (ps, bs, light) -> {
                        renderBaseModelOnly(renderer,
                                () -> renderer.render(player, yRot, partial, ps, bs, light));
                    });
            return;
        }

        // Without shaders: re-render the player body alone into the player mask right away, from a copy
        // of the current pose.
        PoseStack src = event.getPoseStack();
        // A fresh stack with only the top pose and normal copied, so pushes and pops during the
        // re-render never touch the event's stack.
        PoseStack isolated = new PoseStack();
        isolated.last().pose().set(src.last().pose());
        isolated.last().normal().set(src.last().normal());

        // Set before the re-render so the render events it raises are ignored here instead of
        // adding another capture.
        captureActive = true;
        try {
            PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
            
            if (!maskFb.hasContent()) {
                maskFb.clearAndBind();
            } else {
                maskFb.getTarget().bindWrite(false);
            }

            // The body goes through the arm buffers and is drawn by the two endBatch calls below
            // while the mask is bound.
            MultiBufferSource maskBs = new ArmCaptureWrap();
            renderBaseModelOnly(renderer,
                    () -> renderer.render(player, player.getYRot(), event.getPartialTick(),
                            isolated, maskBs, event.getPackedLight()));
            ARM_MASK_BS.endBatch();
            ARM_AUX_BS.endBatch();
            PlayerMaskFramebuffer.get().markFilled();
            mc.getMainRenderTarget().bindWrite(false);
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: player mask capture failed: {}", t.toString());
            // On any failure the mask is reset instead of keeping what was drawn so far.
            PlayerMaskFramebuffer.get().reset(); // failed capture → drop the mask
        } finally {
            captureActive = false;
        }
    }

    /**
     * OTHER living entity (mobBodyOcclusion): defer an occluding-body capture, replayed at end-of-frame
     * into {@link MobBodyMaskFramebuffer}. Under shaders it is skipped when the projection's m33 > 0.5.
     */
    @SubscribeEvent
    public static void onLivingRendered(RenderLivingEvent.Post<?, ?> event) {
        if (!OutlineConfig.enabled || !OutlineConfig.mobBodyOcclusion) return;
        if (captureActive) return; // re-render guard
        // Same projection test as for other players: under shaders, renders with m33 above 0.5 are
        // not captured.
        if (IrisCompat.isShaderPackActive() && RenderSystem.getProjectionMatrix().m33() > 0.5F) return;

        LivingEntity entity = event.getEntity();
        Minecraft mc = Minecraft.getInstance();
        if (entity == mc.player) return; // player handled by onPlayerRendered
        if (!OutlineTargets.shouldOutline(entity.getMainHandItem())
                && !OutlineTargets.shouldOutline(entity.getOffhandItem())) return;

        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix())
                .mul(event.getPoseStack().last().pose());
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        float yaw = Mth.rotLerp(event.getPartialTick(), entity.yBodyRotO, entity.yBodyRot);

        MOB_ENTRIES.add(new MobEntry(event.getRenderer(), entity, yaw, event.getPartialTick(),
                event.getPackedLight(), modelView, proj));
    }

    /** Drop deferred mob-body entries for the next frame without rendering (\u00e9vite l'accumulation). */
    public static void clearDeferredMobBodies() {
        MOB_ENTRIES.clear();
    }

    /**
     * Reflective handle to {@code LivingEntityRenderer.layers}, resolved on first use. On failure it stays
     * null and the layers are rendered as usual.
     */
    private static Field LAYERS_FIELD;
    private static boolean layersFieldResolved;

    /** The live layer list of the renderer, or null when the field is unavailable. */
    @SuppressWarnings("unchecked")
    private static List<Object> cytador$layers(LivingEntityRenderer<?, ?> r) {
        // The lookup runs once; after a failure the field stays null and is not retried.
        if (!layersFieldResolved) {
            layersFieldResolved = true;
            try {
                LAYERS_FIELD = LivingEntityRenderer.class.getDeclaredField("layers");
                LAYERS_FIELD.setAccessible(true);
            } catch (Throwable t) {
                LAYERS_FIELD = null;
                CytaDor.LOGGER.warn("AS-Outline: champ LivingEntityRenderer.layers introuvable ({}) \u2192 "
                        + "occludeur mob rendu avec layers (fuite possible des carquois mod\u00e9s)", t.toString());
            }
        }
        if (LAYERS_FIELD == null) return null;
        try {
            Object v = LAYERS_FIELD.get(r);
            // Anything that is not a List yields null, and the caller then renders with layers.
            return v instanceof List<?> ? (List<Object>) v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Render ONLY the base model of an entity rendered through a {@link LivingEntityRenderer}, by
     * temporarily emptying its {@code layers} list. Layers are restored EVEN in case of an exception.
     * If the field is not accessible, the body is rendered with its layers.
     */
    public static void renderBaseModelOnly(LivingEntityRenderer<?, ?> renderer, Runnable render) {
        List rawLayers = cytador$layers(renderer);
        // The list is copied before it is emptied, so the finally can restore contents and order
        // even if the render throws.
        List savedLayers = rawLayers == null ? null : new ArrayList<Object>(rawLayers);
        if (savedLayers != null) {
            rawLayers.clear();
        }
        try {
            render.run();
        } finally {
            if (savedLayers != null) {
                // Clearing first drops anything the render added to the list before the saved
                // layers go back.
                rawLayers.clear();
                rawLayers.addAll(savedLayers);
            }
        }
    }

    /**
     * END-OF-FRAME REPLAY of the deferred body captures into {@link MobBodyMaskFramebuffer}: for each entry,
     * set its projection and camera-relative view, render the base model (layers hidden) into the occluder
     * depth buffers and flush it as its own batch; then restore the projection, rebind the main target and
     * clear the entries. Returns true if the body buffer now has content.
     */
    public static boolean flushDeferredMobBodies() {
        // With the feature off, entries are dropped so they do not pile up across frames.
        if (!OutlineConfig.enabled || !OutlineConfig.mobBodyOcclusion) {
            MOB_ENTRIES.clear();
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        MobBodyMaskFramebuffer maskFb = MobBodyMaskFramebuffer.get();
        MultiBufferSource.BufferSource bs = mc.renderBuffers().bufferSource();

        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();

        // Capture window: the render event handlers ignore the replayed renders.
        captureActive = true;
        boolean any = false;
        try {
            // Flush any pending geometry BEFORE swapping the projection.
            bs.endBatch();
            // Clear + bind the framebuffer ONCE up-front → ALL deferred bodies accumulate into it.
            maskFb.clearAndBind();

            for (MobEntry e : MOB_ENTRIES) {
                try {
                    RenderSystem.setProjectionMatrix(e.proj, VertexSorting.DISTANCE_TO_ORIGIN);

                    // The entry's pose already holds the view matrix, so the model-view is reset
                    // to identity to avoid applying the view twice.
                    mvStack.identity();
                    RenderSystem.applyModelViewMatrix();

                    PoseStack ps = new PoseStack();
                    ps.last().pose().set(e.modelView);
                    // normal() gives the inverse transpose of the upper 3x3, so normals stay
                    // correct under non-uniform scale in the pose.
                    ps.last().normal().set(new Matrix3f(e.modelView).normal());

                    // Occluder depth types, not the player mask pair, because these bodies go into
                    // the mob body buffer.
                    MultiBufferSource maskBs = new AlternatingMaskBufferSource(bs, ViewDepthRenderType.OCCLUDER_DEPTH, ViewDepthRenderType.OCCLUDER_DEPTH_AUX);
                    LivingEntityRenderer renderer = e.renderer;
                    renderBaseModelOnly(renderer, () -> {
                        renderer.render(e.entity, e.yaw, e.partialTick, ps, maskBs, e.light);
                        // Flush this body as its own batch while its projection is set.
                        bs.endBatch();
                    });
                    // Set only when the entry rendered without throwing; a failing entry is logged
                    // and the loop goes on to the next.
                    any = true;
                } catch (Throwable t) {
                    CytaDor.LOGGER.warn("AS-Outline: mob body replay failed: {}", t.toString());
                }
            }
            if (any) maskFb.markFilled();
        } finally {
            captureActive = false; // always restore, even on exception
            mvStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, VertexSorting.DISTANCE_TO_ORIGIN);
            // bindWrite (no clear) → the body mask persists for the composite.
            mc.getMainRenderTarget().bindWrite(false);
            // Cleared even after an exception, so each frame starts from an empty list.
            MOB_ENTRIES.clear();
        }
        return any;
    }

    /**
     * END-OF-FRAME REPLAY of the deferred player mask captures into {@link PlayerMaskFramebuffer}: each
     * entry is replayed with its projection and camera-relative view into the
     * {@link PlayerMaskRenderType#MASK}/{@code MASK_AUX} buffers and flushed; a pending arm capture is then
     * drawn with its stored projection. Returns true if the mask now has content.
     */
    public static boolean flushDeferredPlayerMask() {
        // Nothing pending: no deferred entries and no arm capture.
        if (MASK_ENTRIES.isEmpty() && !hasArmCapture) return false;
        Minecraft mc = Minecraft.getInstance();
        PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
        MultiBufferSource.BufferSource bs = mc.renderBuffers().bufferSource();

        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();

        // Capture window (same as flushDeferredMobBodies).
        captureActive = true;
        boolean any = false;
        try {
            // Cleared unconditionally, so afterwards only the entries and the arm capture below
            // are in the mask.
            maskFb.clearAndBind();

            for (MaskEntry e : MASK_ENTRIES) {
                try {
                    RenderSystem.setProjectionMatrix(e.proj, VertexSorting.DISTANCE_TO_ORIGIN);

                    mvStack.identity();
                    RenderSystem.applyModelViewMatrix();

                    PoseStack ps = new PoseStack();
                    ps.last().pose().set(e.modelView);
                    ps.last().normal().set(new Matrix3f(e.modelView).normal());

                    MultiBufferSource maskBs = new AlternatingMaskBufferSource(bs);
                    e.replay.render(ps, maskBs, e.light);
                    // Flush each entry as its own batch while its projection is set.
                    bs.endBatch(PlayerMaskRenderType.MASK);
                    bs.endBatch(PlayerMaskRenderType.MASK_AUX);
                    any = true;
                } catch (Throwable t) {
                    CytaDor.LOGGER.warn("AS-Outline: player mask replay failed: {}", t.toString());
                }
            }
            // Captured arm geometry: draw it with the projection stored by markArmCaptured.
            if (hasArmCapture) {
                try {
                    // The arm is drawn after all entries, with the projection saved by
                    // markArmCaptured rather than an entry's.
                    RenderSystem.setProjectionMatrix(armProj, VertexSorting.DISTANCE_TO_ORIGIN);
                    mvStack.identity();
                    RenderSystem.applyModelViewMatrix();
                    ARM_MASK_BS.endBatch();
                    ARM_AUX_BS.endBatch();
                    any = true;
                } catch (Throwable t) {
                    CytaDor.LOGGER.warn("AS-Outline: HMI arm capture draw failed: {}", t.toString());
                } finally {
                    // Reset even when the draw fails, so a failed arm capture is not drawn again
                    // on a later flush.
                    hasArmCapture = false;
                }
            }
            if (any) maskFb.markFilled();
        } finally {
            captureActive = false; // always restore, even on exception
            mvStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, VertexSorting.DISTANCE_TO_ORIGIN);
            // bindWrite (no clear) → the mask persists.
            mc.getMainRenderTarget().bindWrite(false);
            MASK_ENTRIES.clear();
        }
        return any;
    }

    /**
     * Buffer source that alternates between a primary and an aux render type on each getBuffer call,
     * ignoring the requested render type.
     */
    private static final class AlternatingMaskBufferSource implements MultiBufferSource {
        private final MultiBufferSource.BufferSource bs;
        private final RenderType primary;
        private final RenderType aux; 
        private boolean useAux = false;

        /**
         * Defaults to the player mask pair.
         */
        AlternatingMaskBufferSource(MultiBufferSource.BufferSource bs) {
            this(bs, PlayerMaskRenderType.MASK, PlayerMaskRenderType.MASK_AUX);
        }

        AlternatingMaskBufferSource(MultiBufferSource.BufferSource bs, RenderType primary, RenderType aux) {
            this.bs = bs;
            this.primary = primary;
            this.aux = aux;
        }

        @Override
        public VertexConsumer getBuffer(RenderType ignored) {
            // Same toggle as ArmCaptureWrap: the first call gets aux, the second primary, and so
            // on. The requested type never affects the choice.
            this.useAux = !this.useAux;
            return this.bs.getBuffer(this.useAux ? this.aux : this.primary);
        }
    }
}
