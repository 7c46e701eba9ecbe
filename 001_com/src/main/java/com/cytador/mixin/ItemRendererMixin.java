/*
 * Hooks the vanilla item render for hand, ground and framed contexts and decides per stack whether
 * to cancel it, let it through untouched, or capture an outline silhouette before the normal draw
 * continues. The head injection first handles the mask and capture passes. It then works out
 * whether the stack is held by the local player in first person and writes enchant-particle anchor
 * matrices into ParticleItemMatrix. Orthographic, custom-renderer, occluded and framebuffer-less
 * cases are dropped. What remains either emits contour boxes, is queued for DeferredSilhouette, or
 * is drawn inline into a silhouette render type whose batch is then flushed. The anchor helpers
 * push and pop the pose stack, so the real item draw sees unchanged matrices. A wrapper around the
 * custom-renderer call lets BEWLRCapture record renderByItem calls and sets fromCallSite while the
 * real call runs.
 */
package com.cytador.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.CytaDor;
import com.cytador.client.BEWLRCapture;
import com.cytador.client.BlockOcclusion;
import com.cytador.client.CurrentRenderEntity;
import com.cytador.client.DeferredSilhouette;
import com.cytador.client.HandRenderPass;
import com.cytador.client.OutlineCompositor;
import com.cytador.client.SilhouetteRenderType;
import com.cytador.client.fb.OutlineFramebuffer;

import net.minecraft.client.CameraType;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link ItemRenderer#render} for hand, ground and framed items: captures
 * the outline silhouette (inline or deferred) and the enchant-particle anchor
 * matrices. Also wraps the custom-renderer call site so {@link BEWLRCapture}
 * sees every {@code renderByItem} call.
 */
@Mixin(ItemRenderer.class)
public abstract class ItemRendererMixin {

    /**
     * Shared random source for quad lookups, reseeded to RBO_QUAD_SEED before every getQuads call
     * in cytador$emit, so the same model yields the same quad selection on each call; it is one
     * static instance used by all calls.
     */
    private static final net.minecraft.util.RandomSource RBO_RANDOM =
            net.minecraft.util.RandomSource.create();
    private static final long RBO_QUAD_SEED = 42L;
    /**
     * Cached copy of Direction.values(), which returns a fresh array on each call, so the per-item
     * emit loop does not allocate.
     */
    private static final Direction[] RBO_DIRECTIONS = Direction.values();

    /** True when the live projection is perspective (m33 ~ 0);
     *  an orthographic projection (GUI) has m33 = 1. */
    private static boolean cytador$isPerspectiveProj() {
        // The 0.5 threshold sits midway between the perspective value 0 and the orthographic value
        // 1; a null projection returns false, so callers treat it like a GUI render.
        org.joml.Matrix4f p =
                com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix();
        return p != null && java.lang.Math.abs(p.m33()) < 0.5f;
    }

    /** Held-matrix capture for custom-renderer (BEWLR) items, feeding the
     *  enchant-particle anchors in {@code ParticleItemMatrix}.
     *
     *  <p>Applies the item transform on {@code poseStack} inside a
     *  push/pop pair, so the real item draw is not affected.
     *
     *  <p>First-person contexts (and third-person contexts of a locally held
     *  item under a perspective projection while Punchy is inactive) write the
     *  main/off-hand slots. While Punchy is active, items held by the local
     *  player in first-person camera also write the separate {@code punchy*}
     *  slots. */
    private static void cytador$captureHeldMatrixBewlr(ItemStack stack,
                                                         ItemDisplayContext context,
                                                         boolean leftHand,
                                                         PoseStack poseStack,
                                                         BakedModel model,
                                                         boolean localFpHeld) {
        // With enchant particles off nothing is captured, and the early return also skips the
        // push/pop below.
        if (!com.cytador.client.OutlineConfig.enchantParticles) return;
        boolean ctxRight = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        boolean ctxLeft  = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // Ground, framed and GUI contexts have no hand slot to write, so they return before the
        // pose stack is touched.
        if (!ctxRight && !ctxLeft) return;
        poseStack.pushPose();
        try {
            // Applies the model's display transform for this context and hand; the -0.5 translate
            // on each axis then moves the centre of the model's 0..1 block space onto the
            // transformed origin.
            com.cytador.platform.PlatformHelper
                    .applyItemTransform(model, context, poseStack, leftHand);
            poseStack.translate(-0.5f, -0.5f, -0.5f);
            // The model-view matrix is copied before mul so RenderSystem's own matrix is not
            // modified; modelEye maps the item's model space into eye space.
            org.joml.Matrix4f mv = new org.joml.Matrix4f(
                    com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix());
            org.joml.Matrix4f modelEye =
                    new org.joml.Matrix4f(mv).mul(poseStack.last().pose());
            // handProj is written for every hand context that reaches here, even when
            // captureMatrix below turns out false.
            com.cytador.client.particle.ParticleItemMatrix.handProj =
                    new org.joml.Matrix4f(
                            com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
            // First-person contexts always capture; third-person contexts of a
            // locally held item only under a perspective projection and while
            // Punchy is inactive.
            boolean captureMatrix =
                    context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                    || (localFpHeld && cytador$isPerspectiveProj()
                            && !com.cytador.client.compat.PunchyCompat.isActive());
            if (captureMatrix) {
                // The wall-clock millisecond stamp is stored next to the matrix it belongs to.
                long rbNow = System.currentTimeMillis();
                // Right-hand contexts write the mainHand slot and the left contexts write offHand,
                // so the slot follows the context side rather than which hand holds the item.
                if (ctxRight) {
                    com.cytador.client.particle.ParticleItemMatrix.mainHand = modelEye;
                    com.cytador.client.particle.ParticleItemMatrix.mainHandStamp = rbNow;
                } else {
                    com.cytador.client.particle.ParticleItemMatrix.offHand = modelEye;
                    com.cytador.client.particle.ParticleItemMatrix.offHandStamp = rbNow;
                }
            }
            // Punchy: stamp the punchy slots when the camera is first-person
            // and this stack matches the local main- or off-hand item.
            if (com.cytador.client.compat.PunchyCompat.isActive()) {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // Unlike the caller's identity check, this matches by item and components, so an
                // equal copy of the held stack also passes, for example the same item drawn for
                // another entity while in first-person camera.
                boolean punchyHeld = (mc.player != null
                        && mc.options.getCameraType() == net.minecraft.client.CameraType.FIRST_PERSON)
                        && (net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, mc.player.getMainHandItem())
                            || net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, mc.player.getOffhandItem()));
                if (punchyHeld) {
                    long rbNowP1 = System.currentTimeMillis();
                    if (ctxRight) {
                        // The punchy slots keep the bare model-view next to the combined pose, so
                        // the camera part and the item part stay separable.
                        com.cytador.client.particle.ParticleItemMatrix.punchyMainPose   = modelEye;
                        com.cytador.client.particle.ParticleItemMatrix.punchyMainMV     = mv;
                        com.cytador.client.particle.ParticleItemMatrix.punchyMainStamp  = rbNowP1;
                    } else {
                        com.cytador.client.particle.ParticleItemMatrix.punchyOffPose    = modelEye;
                        com.cytador.client.particle.ParticleItemMatrix.punchyOffMV      = mv;
                        com.cytador.client.particle.ParticleItemMatrix.punchyOffStamp   = rbNowP1;
                    }
                }
            }
        } finally {
            // Popping in finally restores the pose stack even if the transform throws, so the
            // caller's draw starts from the same matrix.
            poseStack.popPose();
        }
    }

    /** Enchant-particle anchor capture for an already transformed item pose. */
    @Unique
    private void cytador$captureParticleAnchors(ItemStack stack,
                                                   ItemDisplayContext context,
                                                   PoseStack.Pose pose,
                                                   boolean localFpHeld) {
        // Same left/right split as the BEWLR helper, but the caller has already transformed the
        // pose, so no push/pop happens here.
        boolean cytador$ctxRight = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        boolean cytador$ctxLeft  = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // Third-person hand contexts of a locally held item count too, but not
        // while Punchy is active.
        boolean cytador$captureMatrix =
                context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || (localFpHeld && (cytador$ctxRight || cytador$ctxLeft)
                        && cytador$isPerspectiveProj()
                        && !com.cytador.client.compat.PunchyCompat.isActive());
        // For a non-hand context such as GROUND, captureMatrix is false because every clause needs
        // a hand context, so the else branch below only ever sees left-hand contexts.
        if (com.cytador.client.OutlineConfig.enchantParticles
                && cytador$captureMatrix) {
            // Model-view × pose, built on a copy so the RenderSystem matrix stays untouched.
            org.joml.Matrix4f m = new org.joml.Matrix4f(RenderSystem.getModelViewMatrix())
                    .mul(pose.pose());
            long rbNow2 = System.currentTimeMillis();
            if (cytador$ctxRight) {
                com.cytador.client.particle.ParticleItemMatrix.mainHand = m;
                com.cytador.client.particle.ParticleItemMatrix.mainHandStamp = rbNow2;
            } else {
                com.cytador.client.particle.ParticleItemMatrix.offHand = m;
                com.cytador.client.particle.ParticleItemMatrix.offHandStamp = rbNow2;
            }
        }
        // Punchy: also stamp the punchy slots, gated on first-person camera
        // and this stack matching the local main- or off-hand item.
        if (com.cytador.client.OutlineConfig.enchantParticles
                && (cytador$ctxRight || cytador$ctxLeft)
                && com.cytador.client.compat.PunchyCompat.isActive()) {
            net.minecraft.client.Minecraft rbMc2 = net.minecraft.client.Minecraft.getInstance();
            // This check needs a first-person camera and an item-and-components match, but unlike
            // the captureMatrix test it does not require a perspective projection.
            boolean rbPunchyHeld = (rbMc2.player != null
                    && rbMc2.options.getCameraType() == net.minecraft.client.CameraType.FIRST_PERSON)
                    && (net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, rbMc2.player.getMainHandItem())
                        || net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, rbMc2.player.getOffhandItem()));
            if (rbPunchyHeld) {
                org.joml.Matrix4f rbMv = new org.joml.Matrix4f(RenderSystem.getModelViewMatrix());
                org.joml.Matrix4f rbPose = new org.joml.Matrix4f(rbMv).mul(pose.pose());
                long rbNowP2 = System.currentTimeMillis();
                if (cytador$ctxRight) {
                    com.cytador.client.particle.ParticleItemMatrix.punchyMainPose  = rbPose;
                    com.cytador.client.particle.ParticleItemMatrix.punchyMainMV    = rbMv;
                    com.cytador.client.particle.ParticleItemMatrix.punchyMainStamp = rbNowP2;
                } else {
                    com.cytador.client.particle.ParticleItemMatrix.punchyOffPose   = rbPose;
                    com.cytador.client.particle.ParticleItemMatrix.punchyOffMV     = rbMv;
                    com.cytador.client.particle.ParticleItemMatrix.punchyOffStamp  = rbNowP2;
                }
            }
        }
    }

    /**
     * Runs at the head of ItemRenderer.render; ci.cancel() skips the whole vanilla render for that
     * stack, while a plain return lets it draw normally.
     */
    @Inject(
            method = "render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void cytador$captureSilhouette(
            ItemStack stack,
            ItemDisplayContext context,
            boolean leftHand,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay,
            BakedModel model,
            CallbackInfo ci
    ) {
        // Empty stacks return at once, and so does every stack when both the outline and the
        // particles are off.
        if (stack.isEmpty()) return;
        if (!com.cytador.client.OutlineConfig.enabled
                && !com.cytador.client.OutlineConfig.enchantParticles) return;

        // Mask pre-pass: cancel items the outline covers and custom-renderer
        // items.
        if (com.cytador.client.PlayerMaskRenderer.maskItemPass) {
            // In the mask pre-pass only outlined and custom-renderer items are dropped from the
            // mask; all other items draw normally, and nothing else in this method runs.
            if (com.cytador.client.color.OutlineTargets.shouldOutline(stack)
                    || model.isCustomRenderer()) {
                ci.cancel();
            }
            return;
        }

        // Capture pass owned by PlayerMaskRenderer: no item is drawn.
        if (com.cytador.client.PlayerMaskRenderer.captureActive) {
            // Cancel rather than return, so the real item render is skipped as well.
            ci.cancel();
            return;
        }

        boolean handPath =
                context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                        || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                        || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                        || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // Only the four hand contexts, GROUND and FIXED continue; GUI and HEAD renders, for
        // example, return here with the vanilla draw untouched.
        if (!handPath
                && context != ItemDisplayContext.GROUND
                && context != ItemDisplayContext.FIXED) {
            return;
        }

        // The timing probe covers everything from here on; its end call sits in the outer finally,
        // so it runs on every return below.
        long cytador$capT0 = com.cytador.client.PerfProbe.start();
        try {
        if (!com.cytador.client.color.OutlineTargets.contextAllowed(context)) return;

        // Computed before the disabled-bail, which still captures particle anchors.
        net.minecraft.client.Minecraft rbMc = net.minecraft.client.Minecraft.getInstance();
        // Same four hand contexts as handPath.
        boolean rbHandCtx =
                   context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // Needs a first-person camera first; the stack then counts as locally held if it is the
        // very main-hand or off-hand instance, or through one of the looser cases below.
        boolean cytador$localFpHeld =
                rbMc.player != null
                && rbMc.options.getCameraType() == CameraType.FIRST_PERSON
                && (stack == rbMc.player.getMainHandItem()
                    || stack == rbMc.player.getOffhandItem()
                    // Also counts: the hand render pass, hand contexts with no
                    // current render entity, and hand contexts whose stack
                    // matches a held item by item and components.
                    || HandRenderPass.active
                    || (rbHandCtx && CurrentRenderEntity.get() == null)
                    || (rbHandCtx
                        && (net.minecraft.world.item.ItemStack.isSameItemSameComponents(
                                stack, rbMc.player.getMainHandItem())
                            || net.minecraft.world.item.ItemStack.isSameItemSameComponents(
                                stack, rbMc.player.getOffhandItem()))));
        // With outlines off, only particle anchors remain, and only for stacks that would be
        // outlined; the push/pop keeps the item transform out of the real draw.
        if (!com.cytador.client.OutlineConfig.enabled) {
            if (com.cytador.client.color.OutlineTargets.shouldOutline(stack)) {
                poseStack.pushPose();
                try {
                    com.cytador.platform.PlatformHelper.applyItemTransform(model, context, poseStack, leftHand);
                    poseStack.translate(-0.5f, -0.5f, -0.5f);
                    cytador$captureParticleAnchors(stack, context, poseStack.last(), cytador$localFpHeld);
                } finally {
                    poseStack.popPose();
                }
            }
            return;
        }
        // Not outlined: with the deferred outline, mob-body occlusion on and the
        // item held in first person, it is still captured as a depth-only
        // occluder; otherwise nothing more happens.
        boolean cytador$occOnly = false;
        if (!com.cytador.client.color.OutlineTargets.shouldOutline(stack)) {
            if (!com.cytador.client.compat.IrisCompat.useDeferredOutline()
                    || !cytador$localFpHeld
                    || !com.cytador.client.OutlineConfig.mobBodyOcclusion) return;
            cytador$occOnly = true;
        }

        // BEWLR anchors are captured before the perspective check, so the helper's own gates
        // decide; the helper pushes and pops its own pose.
        if (model.isCustomRenderer()) {
            cytador$captureHeldMatrixBewlr(stack, context, leftHand, poseStack, model, cytador$localFpHeld);
        }

        // The silhouette needs a perspective projection; GUI (orthographic)
        // renders stop here.
        if (!cytador$isPerspectiveProj()) return;

        // Custom-renderer models stop here; their renderByItem call goes through the wrapper at
        // the end of this class and BEWLRCapture.
        if (model.isCustomRenderer()) return;

        // Without a loaded level nothing is captured.
        if (net.minecraft.client.Minecraft.getInstance().level == null) return;

        // Ground and framed items are always raycast; hand items only as described below.
        boolean shouldRaycast = false;
        if (context == ItemDisplayContext.GROUND || context == ItemDisplayContext.FIXED) {
            shouldRaycast = true;
        } else {
            // Hand items are only raycast when another entity holds them in
            // third person.
            if (!cytador$localFpHeld && (context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) {
                Entity renderingEntity = CurrentRenderEntity.get();
                if (renderingEntity != null && renderingEntity != net.minecraft.client.Minecraft.getInstance().player) {
                    shouldRaycast = true;
                }
            }
        }

        // An occluded item returns before any outline setup, so it still draws normally but leaves
        // no silhouette.
        if (shouldRaycast && BlockOcclusion.isOccluded(poseStack)) return;

        // Neither the deferred nor the inline path runs without an outline framebuffer.
        if (OutlineFramebuffer.get() == null) return;
        // The deferred path draws nothing here, so the outline framebuffer is
        // only prepared for the inline path.
        MultiBufferSource.BufferSource bufferSource = null;
        boolean cytador$deferred = com.cytador.client.compat.IrisCompat.useDeferredOutline();
        if (!cytador$deferred) {
            // The inline path needs a real BufferSource to end its batch on; if unwrap gives null,
            // the item is skipped.
            bufferSource = com.cytador.client.compat.IrisCompat.unwrap(buffer);
            if (bufferSource == null) return;
            // Until markRendered has run this frame, the outline framebuffer is cleared and bound,
            // then the main target is rebound for writing so the vanilla draw that follows lands
            // on screen; later items in the same frame skip the clear.
            if (!OutlineCompositor.wasMarkedThisFrame()) {
                OutlineFramebuffer.get().clearAndBind();
                net.minecraft.client.Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
            }
        }

        // Per-item outline color.
        float[] cytador$col = com.cytador.client.color.OutlineColor.forItem(stack, model);
        float cytador$colR = cytador$col[0];
        float cytador$colG = cytador$col[1];
        float cytador$colB = cytador$col[2];
        OutlineCompositor.setActiveColor(cytador$colR, cytador$colG, cytador$colB);

        // Distance-based scale: distance to the item anchor fed through 2/d,
        // clamped.
        Matrix4f poseMatrix = poseStack.last().pose();
        // m30..m32 is the translation part of the pose, so its length is how far the item anchor
        // sits from the pose origin.
        float dx = poseMatrix.m30(), dy = poseMatrix.m31(), dz = poseMatrix.m32();
        float distance = (float) java.lang.Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Worked values: distance 1 gives 2, clamped to 1.0; distance 8 gives 0.25; distance 100
        // gives 0.02, clamped to 0.05; distances under 0.5 count as 0.5, so rawScale never exceeds
        // 4.
        float rawScale = 2.0f / java.lang.Math.max(0.5f, distance);
        float itemScale = java.lang.Math.max(0.05f, java.lang.Math.min(1.0f, rawScale));

        // The default stands unless the inline branch picks a layer; endBatch below ends whichever
        // type was chosen.
        RenderType cytador$inlineRt = SilhouetteRenderType.SILHOUETTE;
        poseStack.pushPose();
        try {
            // The returned model, not the argument, is used for everything below, including the
            // contour lookup and the quad emit.
            BakedModel actualModel = com.cytador.platform.PlatformHelper.applyItemTransform(model, context, poseStack, leftHand);
            poseStack.translate(-0.5f, -0.5f, -0.5f);
            PoseStack.Pose pose = poseStack.last();
            // Anchors are taken here whichever path follows, including occluder-only stacks.
            cytador$captureParticleAnchors(stack, context, pose, cytador$localFpHeld);

            // Contour style: emit the item's contour boxes instead of the quad
            // silhouette. Falls through to the quad path when no boxes exist.
            if (!cytador$occOnly
                    && com.cytador.client.OutlineConfig.outlineStyle == com.cytador.client.OutlineConfig.OutlineStyle.CONTOUR
                    && !actualModel.isCustomRenderer()
                    && !com.cytador.client.compat.ContourCompat.ringOnly(stack)) {
                // This return, like the one after emit, leaves the method from inside the try, so
                // only the pose pop and the probe end run, while endBatch and markRendered are
                // skipped.
                if (com.cytador.client.contour.ContourEmit.tooFar(pose)) return;
                // Generated plates use the particle sprite, others the model.
                float[] cytador$boxes = com.cytador.client.contour.ModelOccupancy.isGeneratedPlate(actualModel)
                        ? com.cytador.client.contour.ItemContour.get(
                                actualModel.getParticleIcon(), com.cytador.client.OutlineConfig.contourThickness)
                        : com.cytador.client.contour.ItemContour.get(
                                actualModel, com.cytador.client.OutlineConfig.contourThickness);
                // A null box array falls through to the quad silhouette below.
                if (cytador$boxes != null) {
                    com.cytador.client.contour.ContourEmit.emit(cytador$boxes, pose, buffer,
                            cytador$localFpHeld,
                            new com.cytador.client.contour.ContourHandPass.Replay(stack, actualModel, null, null),
                            packedLight, packedOverlay,
                            cytador$colR, cytador$colG, cytador$colB);
                    return;
                }
                // null → quad silhouette fallthrough
            }

            // Skip ring/emit when rings are off.
            if (!com.cytador.client.OutlineConfig.ringEnabled) return;

            // The deferred/inline choice was made earlier from IrisCompat; both branches hand
            // DeferredSilhouette fresh copies of model-view × pose and of the projection.
            if (cytador$deferred) {
                // DEFERRED: draw nothing here; capture model-view × item pose
                // and the projection for DeferredSilhouette.
                Matrix4f cytador$mvOcc = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose());
                Matrix4f cytador$projOcc = new Matrix4f(RenderSystem.getProjectionMatrix());
                if (cytador$occOnly) {
                    // Depth-only occluder, not queued for ring/emission.
                    DeferredSilhouette.addFpOccluder(actualModel, cytador$mvOcc, cytador$projOcc, itemScale, packedLight);
                } else {
                    DeferredSilhouette.add(actualModel, cytador$mvOcc, cytador$projOcc, itemScale, packedLight,
                            cytador$localFpHeld, cytador$colR, cytador$colG, cytador$colB);
                }
            } else {
                // INLINE: first-person items go into the no-depth layer, others
                // into the depth-tested one; the item is also captured for
                // DeferredSilhouette.
                boolean cytador$fpInline = cytador$localFpHeld;
                cytador$inlineRt = cytador$fpInline
                        ? SilhouetteRenderType.SILHOUETTE_NO_DEPTH
                        : SilhouetteRenderType.SILHOUETTE;
                VertexConsumer vc = bufferSource.getBuffer(cytador$inlineRt);
                // The outline colour and itemScale are passed straight into each quad's
                // putBulkData call, with no overlay.
                cytador$emit(actualModel, pose, vc, itemScale, packedLight,
                        cytador$colR, cytador$colG, cytador$colB);
                Matrix4f cytador$mvOcc = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose());
                Matrix4f cytador$projOcc = new Matrix4f(RenderSystem.getProjectionMatrix());
                DeferredSilhouette.add(actualModel, cytador$mvOcc, cytador$projOcc, itemScale, packedLight,
                        cytador$fpInline, cytador$colR, cytador$colG, cytador$colB);
            }
        } catch (Throwable t) {
            // Any failure is logged and swallowed so the vanilla item draw still runs; finally
            // pops the pose, and endBatch and markRendered still follow.
            CytaDor.LOGGER.warn("AS-Outline: silhouette render failed ({}): {}",
                    stack.getItem(), t.toString());
        } finally {
            poseStack.popPose();
        }
        // The deferred path left bufferSource null, so only the inline path flushes its batch.
        if (!cytador$deferred) {
            bufferSource.endBatch(cytador$inlineRt);
        }
        // Once marked, later items in this frame skip the framebuffer clear above.
        OutlineCompositor.markRendered();
        } finally {
            com.cytador.client.PerfProbe.end(com.cytador.client.PerfProbe.Slot.CAPTURE, cytador$capT0);
        }
    }

    /**
     * Emits each of the six face-culled quad lists and then the unculled list, reseeding before
     * every lookup so models with random variants return the same quads each time.
     */
    private static void cytador$emit(BakedModel model, PoseStack.Pose pose, VertexConsumer vc,
                                        float scale, int packedLight,
                                        float colR, float colG, float colB) {
        for (Direction dir : RBO_DIRECTIONS) {
            RBO_RANDOM.setSeed(RBO_QUAD_SEED);
            for (BakedQuad quad : model.getQuads(null, dir, RBO_RANDOM)) {
                vc.putBulkData(pose, quad, colR, colG, colB, scale, packedLight, OverlayTexture.NO_OVERLAY);
            }
        }
        RBO_RANDOM.setSeed(RBO_QUAD_SEED);
        for (BakedQuad quad : model.getQuads(null, null, RBO_RANDOM)) {
            vc.putBulkData(pose, quad, colR, colG, colB, scale, packedLight, OverlayTexture.NO_OVERLAY);
        }
    }

    /** Call-site capture for any custom item renderer: runs
     *  {@link BEWLRCapture#doCapture} unless a capture is already running,
     *  then the original call with {@code fromCallSite} set. */
    @WrapOperation(
            method = "render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/renderer/BlockEntityWithoutLevelRenderer;renderByItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V")
    )
    private void cytador$captureAnyCustomRenderer(
            BlockEntityWithoutLevelRenderer renderer,
            ItemStack rbStack,
            ItemDisplayContext rbCtx,
            PoseStack rbPose,
            MultiBufferSource rbBuffer,
            int rbLight,
            int rbOverlay,
            Operation<Void> original
    ) {
        // During the mask capture pass the custom renderer is not called at all, so nothing is
        // drawn for it.
        if (com.cytador.client.PlayerMaskRenderer.captureActive) return;
        // Skipped while BEWLRCapture.capturing is set, so a capture is not started again from
        // inside a running one.
        if (!BEWLRCapture.capturing) {
            BEWLRCapture.doCapture(
                    (s, c, p, b, l, o) -> renderer.renderByItem(s, c, p, b, l, o),
                    rbStack, rbCtx, rbPose, rbBuffer, rbLight, rbOverlay);
        }
        // The previous flag is saved and restored in finally, so nested calls leave the outer
        // value intact even if the render throws.
        boolean rbPrev = BEWLRCapture.fromCallSite;
        BEWLRCapture.fromCallSite = true;
        try {
            original.call(renderer, rbStack, rbCtx, rbPose, rbBuffer, rbLight, rbOverlay);
        } finally {
            BEWLRCapture.fromCallSite = rbPrev;
        }
    }
}
