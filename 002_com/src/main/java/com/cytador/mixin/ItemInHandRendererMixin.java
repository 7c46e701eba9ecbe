package com.cytador.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.PlayerMaskRenderType;
import com.cytador.client.PlayerMaskRenderer;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;
import com.cytador.client.contour.ContourHandPass;
import com.cytador.client.fb.PlayerMaskFramebuffer;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5498;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_9334;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public abstract class ItemInHandRendererMixin {

    @Shadow
    private void method_3228(class_742 player, float partialTicks, float pitch, class_1268 hand, float swingProgress, class_1799 stack, float equipProgress, class_4587 poseStack, class_4597 buffer, int combinedLight) { throw new AssertionError("@Shadow stub"); }

    /** Reentrancy guard for the arm re-render in {@code cytador$captureHmiArmMask}. */
    private static boolean cytador$hmiArmReentrant = false;

    /** Reentrancy guard for {@code renderFirstPerson}. */
    private static boolean cytador$punchyReentrant = false;

    /** Flushes pending hand contours after the first-person hand render when no shader pack is active. */
    @Inject(method = "method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_4597$class_4598;Lnet/minecraft/class_746;I)V", at = @At("TAIL"))
    private void cytador$flushContourSansShaders(float partialTicks, class_4587 poseStack,
                                                   class_4597.class_4598 bufferSource,
                                                   class_746 player, int combinedLight,
                                                   CallbackInfo ci) {
        // This is the non-shader half of the flush pair in GameRendererMixin.
        if (IrisCompat.isShaderPackActive()) return;
        if (!ContourHandPass.hasPending()) return;
        ContourHandPass.flush();
    }

    /** With Punchy active, re-renders the first-person hands into the arm capture buffer so the player mask includes the arm. */
    @Inject(method = "method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_4597$class_4598;Lnet/minecraft/class_746;I)V", at = @At("HEAD"))
    private void cytador$capturePunchyArmMask(float partialTicks, class_4587 poseStack,
                                                 class_4597.class_4598 bufferSource,
                                                 class_746 player, int combinedLight,
                                                 CallbackInfo ci) {
        // The flag is set only while renderFirstPerson runs below, so any re-entry during that
        // call returns here.
        if (cytador$punchyReentrant) return;
        if (PlayerMaskRenderer.captureActive) return;
        if (!OutlineConfig.enabled) return;
        // Under shaders the capture is deferred; skip unless the player mask is enabled for shaders.
        boolean shaders = IrisCompat.useDeferredOutline();
        if (shaders && !OutlineConfig.playerMaskUnderShaders) return;
        if (!PunchyCompat.isActive()) return;
        // First-person only
        class_310 mc = class_310.method_1551();
        if (mc.field_1690.method_31044() != class_5498.field_26664) return;
        // Only the local player's hands are captured.
        if (mc.field_1724 == null || mc.field_1724 != player) return;
        // Bakes the current model-view and pose into a fresh pose stack, so the re-render uses the
        // same transform. Matrix3f.normal() supplies the matching normal matrix.
        Matrix4f modelView = new Matrix4f(
                RenderSystem.getModelViewMatrix()).mul(poseStack.method_23760().method_23761());
        // The projection is copied before the re-render and later handed to the arm draw or to the
        // deferred capture.
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        class_4587 ps = new class_4587();
        ps.method_23760().method_23761().set(modelView);
        ps.method_23760().method_23762().set(new Matrix3f(modelView).normal());
        // The previous value is restored rather than forced to false, so a pass already in mask
        // mode keeps that mode.
        boolean prevMask = PlayerMaskRenderer.maskItemPass;
        PlayerMaskRenderer.maskItemPass = true;
        cytador$punchyReentrant = true;
        try {
            PunchyCompat.renderFirstPerson((class_759) (Object) this,
                    player, partialTicks, ps,
                    PlayerMaskRenderer.armCaptureBuffer(), combinedLight);
        } finally {
            PlayerMaskRenderer.maskItemPass = prevMask;
            cytador$punchyReentrant = false;
        }
        // The pivot is captured after the re-render and before the arm is drawn or marked.
        PunchyCompat.captureOurPivot();
        if (shaders) {
            // Shader mode: defer the arm draw.
            PlayerMaskRenderer.markArmCaptured(proj);
        } else {
            // Vanilla mode: draw the captured arm now.
            PlayerMaskRenderer.drawArmCaptureInline(proj);
        }
    }

    @Inject(method = "method_3228(Lnet/minecraft/class_742;FFLnet/minecraft/class_1268;FLnet/minecraft/class_1799;FLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V", at = @At("HEAD"))
    private void cytador$captureHmiArmMask(class_742 player, float partialTicks, float pitch, class_1268 hand, float swingProgress, class_1799 stack, float equipProgress, class_4587 poseStack, class_4597 buffer, int combinedLight, CallbackInfo ci) {
        if (cytador$hmiArmReentrant) return;
        if (PlayerMaskRenderer.captureActive) return;
        if (!OutlineConfig.enabled) return;
        // Stacks carrying the field_49646 component are never captured.
        if (stack.method_57826(class_9334.field_49646)) return;
        // Under shaders the capture is deferred; skip unless the player mask is enabled for shaders.
        boolean shaders = IrisCompat.useDeferredOutline();
        if (shaders && !OutlineConfig.playerMaskUnderShaders) return;
        // Punchy is handled in cytador$capturePunchyArmMask
        if (PunchyCompat.isActive()) return;
        // First-person only
        class_310 mc = class_310.method_1551();
        if (mc.field_1690.method_31044() != class_5498.field_26664) return;
        if (mc.field_1724 == null) return;
        if (shaders) {
            // Same approach as cytador$capturePunchyArmMask: render into the arm capture buffer and defer.
            Matrix4f modelView = new Matrix4f(
                    RenderSystem.getModelViewMatrix()).mul(poseStack.method_23760().method_23761());
            Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
            class_4587 ps = new class_4587();
            ps.method_23760().method_23761().set(modelView);
            ps.method_23760().method_23762().set(new Matrix3f(modelView).normal());
            boolean prevMask = PlayerMaskRenderer.maskItemPass;
            PlayerMaskRenderer.maskItemPass = true;
            cytador$hmiArmReentrant = true;
            try {
                // This calls the injected method itself, so the HEAD injection fires again. The
                // reentrancy flag makes that nested call return straight away.
                method_3228(player, partialTicks, pitch, hand, swingProgress, stack, equipProgress, ps,
                        PlayerMaskRenderer.armCaptureBuffer(), combinedLight);
            } finally {
                PlayerMaskRenderer.maskItemPass = prevMask;
                cytador$hmiArmReentrant = false;
            }
            PlayerMaskRenderer.markArmCaptured(proj);
            // Returns here so the vanilla path below does not also draw the arm.
            return;
        }
        // Vanilla path: re-render the hand straight into the mask framebuffer.
        class_4597.class_4598 bs = IrisCompat.unwrap(buffer);
        if (bs == null) return;
        PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
        if (maskFb == null) return;
        cytador$hmiArmReentrant = true;
        boolean prevMaskItem = PlayerMaskRenderer.maskItemPass;
        PlayerMaskRenderer.maskItemPass = true;
        try {
            // Clear the mask on first use, then go back to the main render target
            if (!maskFb.hasContent()) {
                maskFb.clearAndBind();
                mc.method_1522().method_1235(false);
            }
            // Every buffer request alternates between MASK and MASK_AUX.
            class_4597 maskBs = new AlternatingMaskWrap(bs);
            method_3228(player, partialTicks, pitch, hand, swingProgress, stack, equipProgress, poseStack, maskBs, combinedLight);
            // Flush both mask layers
            bs.method_22994(PlayerMaskRenderType.MASK);
            bs.method_22994(PlayerMaskRenderType.MASK_AUX);
            maskFb.markFilled();
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: HMI arm mask capture failed: {}", t.toString());
            return;
        } finally {
            PlayerMaskRenderer.maskItemPass = prevMaskItem;
            cytador$hmiArmReentrant = false;
            // Rebind the main render target
            mc.method_1522().method_1235(false);
        }
    }

    /**
     * Redirects every buffer request to the player mask render types, alternating between MASK and MASK_AUX.
     */
    private static final class AlternatingMaskWrap implements class_4597 {
        private final class_4597.class_4598 bs;
        /**
         * The flag starts false and is flipped before use. Requests 1, 2 and 3 therefore get
         * MASK_AUX, MASK, MASK_AUX.
         */
        private boolean useAux = false;

        AlternatingMaskWrap(class_4597.class_4598 bs) {
            this.bs = bs;
        }

        @Override
        public class_4588 getBuffer(class_1921 ignored) {
            // The requested render type is ignored. Only the call count decides which layer is
            // returned.
            useAux = !useAux;
            return bs.getBuffer(useAux ? PlayerMaskRenderType.MASK_AUX
                                       : PlayerMaskRenderType.MASK);
        }

    }
}
