package com.cytador.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.CytaDor;
import com.cytador.client.BEWLRCapture;
import com.cytador.client.BlockOcclusion;
import com.cytador.client.CurrentRenderEntity;
import com.cytador.client.DeferredSilhouette;
import com.cytador.client.HandRenderPass;
import com.cytador.client.OutlineCompositor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.PerfProbe;
import com.cytador.client.PlayerMaskRenderer;
import com.cytador.client.SilhouetteRenderType;
import com.cytador.client.color.OutlineColor;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.compat.ContourCompat;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;
import com.cytador.client.contour.ContourEmit;
import com.cytador.client.contour.ContourHandPass;
import com.cytador.client.contour.ItemContour;
import com.cytador.client.contour.ModelOccupancy;
import com.cytador.client.fb.OutlineFramebuffer;
import com.cytador.client.particle.ParticleItemMatrix;
import com.cytador.platform.PlatformHelper;

import net.minecraft.class_1087;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5498;
import net.minecraft.class_5819;
import net.minecraft.class_756;
import net.minecraft.class_777;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures item rendering for the silhouette outline by hooking {@code class_918.method_23179}.
 *
 * <p>The model is transformed with {@link PlatformHelper#applyItemTransform} for the
 * display context first, then its baked quads are re-emitted as the silhouette.</p>
 */
@Mixin(class_918.class)
public abstract class ItemRendererMixin {

    private static final class_5819 RBO_RANDOM = class_5819.method_43047();
    private static final long RBO_QUAD_SEED = 42L;
    private static final class_2350[] RBO_DIRECTIONS = class_2350.values();

    /**
     * True-perspective projection test (m33 ≈ 0).
     */
    private static boolean cytador$isPerspectiveProj() {
        Matrix4f p = RenderSystem.getProjectionMatrix();
        return p != null && Math.abs(p.m33()) < 0.5f;
    }

    /**
     * Hand-anchor capture for BEWLR models, which skip the silhouette path.
     * Computes the same hand matrix as the item path and stores it in
     * mainHand/offHand and, while PunchParticles is present, in the punchy slots.
     */
    private static void cytador$captureHeldMatrixBewlr(class_1799 stack, class_811 context,
            boolean leftHand, class_4587 poseStack, class_1087 model, boolean localFpHeld) {
        if (!OutlineConfig.enchantParticles) return;
        // Hand contexts only (first and third person).
        boolean ctxRight = context == class_811.field_4322 || context == class_811.field_4320;
        boolean ctxLeft = context == class_811.field_4321 || context == class_811.field_4323;
        if (!ctxRight && !ctxLeft) return;
        poseStack.method_22903();
        try {
            PlatformHelper.applyItemTransform(model, context, poseStack, leftHand);
            // Move into the model's [0,1] space, same as the item path.
            poseStack.method_46416(-0.5f, -0.5f, -0.5f);
            Matrix4f mv = new Matrix4f(RenderSystem.getModelViewMatrix());
            Matrix4f modelEye = new Matrix4f(mv).mul(poseStack.method_23760().method_23761());
            ParticleItemMatrix.handProj = new Matrix4f(RenderSystem.getProjectionMatrix());
            boolean captureMatrix = context == class_811.field_4322
                    || context == class_811.field_4321
                    || (localFpHeld && cytador$isPerspectiveProj() && !PunchyCompat.isActive());
            if (captureMatrix) {
                long rbNow = System.currentTimeMillis();
                if (ctxRight) {
                    ParticleItemMatrix.mainHand = modelEye;
                    ParticleItemMatrix.mainHandStamp = rbNow;
                } else {
                    ParticleItemMatrix.offHand = modelEye;
                    ParticleItemMatrix.offHandStamp = rbNow;
                }
            }

            // PunchParticles: also capture the pose and model-view for the local
            // player's held item.
            if (PunchyCompat.isActive()) {
                class_310 mc = class_310.method_1551();
                boolean punchyHeld = mc.field_1724 != null
                        && mc.field_1690.method_31044() == class_5498.field_26664
                        && (class_1799.method_31577(stack, mc.field_1724.method_6047())
                            || class_1799.method_31577(stack, mc.field_1724.method_6079()));
                if (punchyHeld) {
                    long rbNowP1 = System.currentTimeMillis();
                    if (ctxRight) {
                        ParticleItemMatrix.punchyMainPose = modelEye;
                        ParticleItemMatrix.punchyMainMV = mv;
                        ParticleItemMatrix.punchyMainStamp = rbNowP1;
                    } else {
                        ParticleItemMatrix.punchyOffPose = modelEye;
                        ParticleItemMatrix.punchyOffMV = mv;
                        ParticleItemMatrix.punchyOffStamp = rbNowP1;
                    }
                }
            }
        } finally {
            poseStack.method_22909();
        }
    }

    @Inject(method = "method_23179(Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;IILnet/minecraft/class_1087;)V",
            at = @At("HEAD"), cancellable = true)
    private void cytador$captureSilhouette(class_1799 stack, class_811 context, boolean leftHand,
                                             class_4587 poseStack, class_4597 buffer,
                                             int packedLight, int packedOverlay,
                                             class_1087 model, CallbackInfo ci) {
        if (stack.method_7960()) return;
        if (!OutlineConfig.enabled && !OutlineConfig.enchantParticles) return;
        // Mask pass: suppress outlined and BEWLR items.
        if (PlayerMaskRenderer.maskItemPass) {
            if (OutlineTargets.shouldOutline(stack) || model.method_4713()) ci.cancel();
            return;
        }
        if (PlayerMaskRenderer.captureActive) { ci.cancel(); return; }

        // Hand, ground and fixed contexts only
        if (context != class_811.field_4322
         && context != class_811.field_4321
         && context != class_811.field_4320
         && context != class_811.field_4323
         && context != class_811.field_4318
         && context != class_811.field_4319) return;

        long cytador$capT0 = PerfProbe.start();
        try {
        if (!OutlineTargets.contextAllowed(context)) return;
        class_310 rbMc = class_310.method_1551();
        boolean rbHandCtx = context == class_811.field_4322
                || context == class_811.field_4321
                || context == class_811.field_4320
                || context == class_811.field_4323;
        // True when this draw is the local player's first-person held item.
        boolean cytador$localFpHeld = rbMc.field_1724 != null
                && rbMc.field_1690.method_31044() == class_5498.field_26664
                && (stack == rbMc.field_1724.method_6047()
                    || stack == rbMc.field_1724.method_6079()
                    || HandRenderPass.active
                    || (rbHandCtx && CurrentRenderEntity.get() == null)
                    || (rbHandCtx && (class_1799.method_31577(stack, rbMc.field_1724.method_6047())
                                      || class_1799.method_31577(stack, rbMc.field_1724.method_6079()))));
        // Outline disabled: only record particle anchors.
        if (!OutlineConfig.enabled) {
            if (OutlineTargets.shouldOutline(stack)) {
                poseStack.method_22903();
                try {
                    PlatformHelper.applyItemTransform(model, context, poseStack, leftHand);
                    poseStack.method_46416(-0.5f, -0.5f, -0.5f);
                    cytador$captureParticleAnchors(stack, context,
                            poseStack.method_23760(), cytador$localFpHeld);
                } finally {
                    poseStack.method_22909();
                }
            }
            return;
        }

        // Non-outlined items: on the deferred path, the local first-person held
        // item is still captured as an occluder.
        boolean cytador$occOnly = false;
        if (!OutlineTargets.shouldOutline(stack)) {
            if (!IrisCompat.useDeferredOutline()) {
                return;
            }
            if (!cytador$localFpHeld) return;
            if (!OutlineConfig.mobBodyOcclusion) return;
            cytador$occOnly = true; // fall through: capture only, no outline
        }

        // BEWLR models skip the silhouette path below; capture their hand anchors here.
        if (model.method_4713()) {
            cytador$captureHeldMatrixBewlr(stack, context, leftHand, poseStack, model, cytador$localFpHeld);
        }
        // Skip captures under an orthographic projection.
        if (!cytador$isPerspectiveProj()) return;

        if (model.method_4713()) return;     // BEWLR
        if (class_310.method_1551().field_1687 == null) return;
        // Ground/fixed items and other entities' third-person items: skip when blocked from view.
        boolean shouldRaycast = false;
        if (context == class_811.field_4318 || context == class_811.field_4319) {
            shouldRaycast = true;
        } else if (!cytador$localFpHeld
                && (context == class_811.field_4323 || context == class_811.field_4320)) {
            class_1297 renderingEntity = CurrentRenderEntity.get();
            if (renderingEntity != null && renderingEntity != class_310.method_1551().field_1724) {
                shouldRaycast = true;
            }
        }
        if (shouldRaycast && BlockOcclusion.isOccluded(poseStack)) return;
        if (OutlineFramebuffer.get() == null) return;

        boolean cytador$deferred = IrisCompat.useDeferredOutline();
        class_4597.class_4598 bufferSource = null;
        if (!cytador$deferred) {
            bufferSource = IrisCompat.unwrap(buffer);
            if (bufferSource == null) return;  // unknown buffer source type -> skip
            // Clear and bind the outline framebuffer once per frame, then rebind the main target.
            if (!OutlineCompositor.wasMarkedThisFrame()) {
                OutlineFramebuffer.get().clearAndBind();
                class_310.method_1551().method_1522().method_1235(false);
            }
        }

        // Resolve the outline color for this item.
        float[] cytador$col = OutlineColor.forItem(stack, model);
        float cytador$colR = cytador$col[0], cytador$colG = cytador$col[1], cytador$colB = cytador$col[2];
        OutlineCompositor.setActiveColor(cytador$colR, cytador$colG, cytador$colB);

        // Distance-based scale, clamped to [0.05, 1].
        Matrix4f poseMatrix = poseStack.method_23760().method_23761();
        float dx = poseMatrix.m30();
        float dy = poseMatrix.m31();
        float dz = poseMatrix.m32();
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float rawScale = 2.0f / Math.max(0.5f, distance);
        float itemScale = Math.max(0.05f, Math.min(1.0f, rawScale));

        class_1921 cytador$inlineRt = SilhouetteRenderType.SILHOUETTE; // inline-buffer path only
        poseStack.method_22903();
        try {
            class_1087 actualModel = PlatformHelper.applyItemTransform(model, context, poseStack, leftHand);
            poseStack.method_46416(-0.5f, -0.5f, -0.5f);
            class_4587.class_4665 pose = poseStack.method_23760();
            cytador$captureParticleAnchors(stack, context, pose, cytador$localFpHeld);

            // Contour style: emit contour boxes instead of the ring silhouette.
            if (!cytador$occOnly && OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.CONTOUR
                    && !actualModel.method_4713() && !ContourCompat.ringOnly(stack)) {
                if (ContourEmit.tooFar(pose)) return;
                // Generated flat items take their contour from the sprite, others from the model.
                float[] cytador$boxes = ModelOccupancy.isGeneratedPlate(actualModel)
                        ? ItemContour.get(actualModel.method_4711(), OutlineConfig.contourThickness)
                        : ItemContour.get(actualModel, OutlineConfig.contourThickness);
                if (cytador$boxes != null) {
                    ContourEmit.emit(cytador$boxes, pose, buffer,
                            cytador$localFpHeld, new ContourHandPass.Replay(stack, actualModel, null, null),
                            packedLight, packedOverlay,
                            cytador$colR, cytador$colG, cytador$colB);
                    return; // contour items get no ring
                }
            }

            if (!OutlineConfig.ringEnabled) return;

            // Deferred path: record the silhouette with the current matrices for a later draw.
            if (cytador$deferred) {
                Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.method_23761());
                Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
                boolean fp = cytador$localFpHeld;
                if (cytador$occOnly) {
                    // Occluder only: no ring of its own.
                    DeferredSilhouette.addFpOccluder(actualModel, modelView, proj, itemScale, packedLight);
                } else {
                    DeferredSilhouette.add(actualModel, modelView, proj, itemScale, packedLight, fp,
                            cytador$colR, cytador$colG, cytador$colB);
                }
            } else {
                // Inline path: draw into the buffer now, without depth testing for the
                // local first-person item.
                boolean fp = cytador$localFpHeld;
                cytador$inlineRt = fp
                        ? SilhouetteRenderType.SILHOUETTE_NO_DEPTH
                        : SilhouetteRenderType.SILHOUETTE;
                class_4588 vc = bufferSource.getBuffer(cytador$inlineRt);
                cytador$emit(actualModel, pose, vc, itemScale, packedLight, cytador$colR, cytador$colG, cytador$colB);

                // Also register with the deferred silhouette list.
                Matrix4f mvAgain = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.method_23761());
                DeferredSilhouette.add(actualModel, mvAgain, new Matrix4f(RenderSystem.getProjectionMatrix()),
                        itemScale, packedLight, fp,
                        cytador$colR, cytador$colG, cytador$colB);
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: silhouette render failed ({}): {}",
                    stack.method_7909(), t.toString());
        } finally {
            poseStack.method_22909();
        }

        // Inline path: draw the batch this hook filled.
        if (!cytador$deferred) {
            bufferSource.method_22994(cytador$inlineRt);
        }
        OutlineCompositor.markRendered();
        } finally {
            PerfProbe.end(PerfProbe.Slot.CAPTURE, cytador$capT0);
        }
    }

    /** Records hand-anchor matrices for item particles, plus the PunchParticles
     *  pose while that mod is present. */
    @Unique
    private void cytador$captureParticleAnchors(class_1799 stack, class_811 context,
                                                  class_4587.class_4665 pose,
                                                  boolean localFpHeld) {
        boolean cytador$ctxRight = context == class_811.field_4322 || context == class_811.field_4320;
        boolean cytador$ctxLeft = context == class_811.field_4321 || context == class_811.field_4323;
        boolean cytador$captureMatrix = context == class_811.field_4322
                || context == class_811.field_4321
                || (localFpHeld && (cytador$ctxRight || cytador$ctxLeft) && cytador$isPerspectiveProj() && !PunchyCompat.isActive());
        if (OutlineConfig.enchantParticles && cytador$captureMatrix) {
            Matrix4f m = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.method_23761());
            long rbNow2 = System.currentTimeMillis();
            if (cytador$ctxRight) {
                ParticleItemMatrix.mainHand = m;
                ParticleItemMatrix.mainHandStamp = rbNow2;
            } else {
                ParticleItemMatrix.offHand = m;
                ParticleItemMatrix.offHandStamp = rbNow2;
            }
        }
        // PunchParticles: also capture the pose and model-view for the local
        // player's held item.
        if (OutlineConfig.enchantParticles && (cytador$ctxRight || cytador$ctxLeft)
                && PunchyCompat.isActive()) {
            class_310 rbMc2 = class_310.method_1551();
            boolean rbPunchyHeld = rbMc2.field_1724 != null
                    && rbMc2.field_1690.method_31044() == class_5498.field_26664
                    && (class_1799.method_31577(stack, rbMc2.field_1724.method_6047())
                        || class_1799.method_31577(stack, rbMc2.field_1724.method_6079()));
            if (rbPunchyHeld) {
                Matrix4f rbMv = new Matrix4f(RenderSystem.getModelViewMatrix());
                Matrix4f rbPose = new Matrix4f(rbMv).mul(pose.method_23761());
                long rbNowP = System.currentTimeMillis();
                if (cytador$ctxRight) {
                    ParticleItemMatrix.punchyMainPose = rbPose;
                    ParticleItemMatrix.punchyMainMV = rbMv;
                    ParticleItemMatrix.punchyMainStamp = rbNowP;
                } else {
                    ParticleItemMatrix.punchyOffPose = rbPose;
                    ParticleItemMatrix.punchyOffMV = rbMv;
                    ParticleItemMatrix.punchyOffStamp = rbNowP;
                }
            }
        }
    }

    private static void cytador$emit(class_1087 model, class_4587.class_4665 pose, class_4588 vc,
                                float scale, int packedLight, float colR, float colG, float colB) {
        for (class_2350 dir : RBO_DIRECTIONS) {
            RBO_RANDOM.method_43052(RBO_QUAD_SEED);
            for (class_777 quad : model.method_4707(null, dir, RBO_RANDOM)) {
                vc.method_22919(pose, quad, colR, colG, colB, scale,
                        packedLight, class_4608.field_21444);
            }
        }
        RBO_RANDOM.method_43052(RBO_QUAD_SEED);
        for (class_777 quad : model.method_4707(null, null, RBO_RANDOM)) {
            vc.method_22919(pose, quad, colR, colG, colB, scale,
                    packedLight, class_4608.field_21444);
        }
    }

    /**
     * Wraps the custom (BEWLR) renderer call: captures its output through
     * {@link BEWLRCapture} unless a capture is already running, then runs the
     * original draw with the call-site flag set.
     */
    @WrapOperation(method = "method_23179(Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;IILnet/minecraft/class_1087;)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_756;method_3166(Lnet/minecraft/class_1799;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;II)V"))
    private void cytador$captureAnyCustomRenderer(class_756 renderer, class_1799 rbStack, class_811 rbCtx,
                                                    class_4587 rbPose, class_4597 rbBuffer,
                                                    int rbLight, int rbOverlay, Operation<Void> original) {
        if (PlayerMaskRenderer.captureActive) return;
        if (!BEWLRCapture.capturing) {
            BEWLRCapture.doCapture((s2, c2, p2, b2, l2, o2) -> renderer.method_3166(s2, c2, p2, b2, l2, o2),
                    rbStack, rbCtx, rbPose, rbBuffer, rbLight, rbOverlay);
        }
        boolean rbPrev = BEWLRCapture.fromCallSite;
        BEWLRCapture.fromCallSite = true;
        try {
            original.call(renderer, rbStack, rbCtx, rbPose, rbBuffer, rbLight, rbOverlay);
        } finally {
            BEWLRCapture.fromCallSite = rbPrev;
        }
    }
}
