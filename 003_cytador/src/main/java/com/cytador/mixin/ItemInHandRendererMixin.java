package com.cytador.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.PlayerMaskRenderType;
import com.cytador.client.PlayerMaskRenderer;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;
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

/**
 * Captures the first-person arm and held item into the player mask. One branch re-renders through
 * {@link PunchyCompat} when Punchy owns first-person rendering; the other re-invokes the per-hand
 * render method into {@link PlayerMaskRenderer#armCaptureBuffer()} (shaders on) or straight into the
 * mask framebuffer (shaders off).
 */
@Mixin(class_759.class)
public abstract class ItemInHandRendererMixin {

    @Shadow
    private void method_3228(class_742 player, float partialTicks, float pitch, class_1268 hand, float swingProgress,
            class_1799 stack, float equipProgress, class_4587 poseStack, class_4597 buffer, int combinedLight) {
        // Mixin links calls to the target's method, so this body never runs.
        throw new AssertionError("@Shadow stub");
    }

    /**
     * Reentrance guard. The capture calls {@code method_3228} again, which re-enters this
     * {@code @Inject} HEAD; without this flag the recursive call would capture again.
     */
    private static boolean cytador$armReentrant = false;

    /**
     * Reentrance guard for the Punchy arm-capture branch, which re-renders through
     * {@link PunchyCompat#renderFirstPerson} and would otherwise re-enter this hook.
     */
    private static boolean cytador$punchyReentrant = false;

    @Inject(
        method = "method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_4597$class_4598;Lnet/minecraft/class_746;I)V",
        at = @At("HEAD"))
    private void cytador$capturePunchyArmMask(float partialTicks, class_4587 poseStack,
                                                class_4597.class_4598 bufferSource,
                                                class_746 player, int combinedLight,
                                                CallbackInfo ci) {
        if (cytador$punchyReentrant) return;
        if (PlayerMaskRenderer.captureActive) return;
        if (!OutlineConfig.enabled) return;
        // With shaders on, capture only when the player mask is enabled under shaders.
        boolean shaders = IrisCompat.useDeferredOutline();
        if (shaders && !OutlineConfig.playerMaskUnderShaders) return;
        // Only relevant when Punchy owns first-person arm/item rendering.
        if (!PunchyCompat.isActive()) return;
        // First-person view only.
        class_310 mc = class_310.method_1551();
        if (mc.field_1690.method_31044() != class_5498.field_26664) return;
        // Only the local player's own render pass.
        if (mc.field_1724 == null || mc.field_1724 != player) return;

        // Combines the global model-view with the current pose, so the fresh stack below holds the
        // full transform. Both matrices are copies, so later changes to RenderSystem's matrices do
        // not alter them.
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix())
                .mul(poseStack.method_23760().method_23761());
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());

        // Fold the model-view matrix into a fresh pose stack for the capture render.
        class_4587 ps = new class_4587();
        ps.method_23760().method_23761().set(modelView);
        // The normal matrix is rebuilt from the combined matrix so normals follow the same
        // transform as positions.
        ps.method_23760().method_23762().set(new Matrix3f(modelView).normal());

        // Saved and restored in finally, so an outer pass that already set maskItemPass keeps its
        // value and a throwing render cannot leave it stuck on true.
        boolean prevMask = PlayerMaskRenderer.maskItemPass;
        PlayerMaskRenderer.maskItemPass = true;
        // Set only around the nested render. A finally clear means a failed render cannot block
        // later frames.
        cytador$punchyReentrant = true;
        try {
            PunchyCompat.renderFirstPerson(
                (class_759) (Object) this, player, partialTicks, ps,
                PlayerMaskRenderer.armCaptureBuffer(), combinedLight);
        } finally {
            PlayerMaskRenderer.maskItemPass = prevMask;
            cytador$punchyReentrant = false;
        }
        // Record where Punchy drew the held item this frame.
        PunchyCompat.captureOurPivot();

        if (shaders) {
            // Deferred mask: stash this arm capture for later compositing.
            PlayerMaskRenderer.markArmCaptured(proj);
        } else {
            // Shaders-off inline mask: draw the captured arm straight into the mask.
            PlayerMaskRenderer.drawArmCaptureInline(proj);
        }
    }

    @Inject(
        method = "method_3228(Lnet/minecraft/class_742;FFLnet/minecraft/class_1268;FLnet/minecraft/class_1799;FLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
        at = @At("HEAD"))
    private void cytador$captureHmiArmMask(class_742 player, float partialTicks, float pitch,
                                             class_1268 hand, float swingProgress, class_1799 stack,
                                             float equipProgress, class_4587 poseStack,
                                             class_4597 buffer, int light, CallbackInfo ci) {
        if (cytador$armReentrant) return;
        if (PlayerMaskRenderer.captureActive) return;
        if (!OutlineConfig.enabled) return;
        // Items carrying this data component are skipped.
        if (stack.method_57826(class_9334.field_49646)) return;
        // Same shader gate as the Punchy branch.
        boolean shaders = IrisCompat.useDeferredOutline();
        if (shaders && !OutlineConfig.playerMaskUnderShaders) return;
        // The Punchy hook captures in that case; skipping here avoids drawing the arm twice.
        if (PunchyCompat.isActive()) return;
        // First-person view only.
        class_310 mc = class_310.method_1551();
        if (mc.field_1690.method_31044() != class_5498.field_26664) return;
        if (mc.field_1724 == null) return;

        // The deferred path records a separate projection for later compositing. The inline path
        // below draws with the live pose stack instead.
        if (shaders) {
            // Deferred mask: feed the arm+item geometry to the shared capture buffer (see the Punchy branch).
            Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix())
                    .mul(poseStack.method_23760().method_23761());
            Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
            class_4587 ps = new class_4587();
            ps.method_23760().method_23761().set(modelView);
            ps.method_23760().method_23762().set(new Matrix3f(modelView).normal());
            boolean prevMask = PlayerMaskRenderer.maskItemPass;
            PlayerMaskRenderer.maskItemPass = true;
            cytador$armReentrant = true;
            try {
                method_3228(player, partialTicks, pitch, hand, swingProgress, stack, equipProgress, ps,
                        PlayerMaskRenderer.armCaptureBuffer(), light);
            } finally {
                PlayerMaskRenderer.maskItemPass = prevMask;
                cytador$armReentrant = false;
            }
            PlayerMaskRenderer.markArmCaptured(proj);
            return;
        }

        class_4597.class_4598 bs = IrisCompat.unwrap(buffer);
        // No mask capture when the buffer cannot be unwrapped to a buffer source.
        if (bs == null) return;
        PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
        if (maskFb == null) return;

        // Set before the try so the nested method_3228 call returns early from this hook.
        cytador$armReentrant = true;
        boolean prevMaskItem = PlayerMaskRenderer.maskItemPass;
        PlayerMaskRenderer.maskItemPass = true;
        try {
            // Only clear on the first mask writer of the frame.
            if (!maskFb.hasContent()) {
                maskFb.clearAndBind();
                mc.method_1522().method_1235(false);
            }
            // Wrap the buffer source so the geometry alternates between MASK and MASK_AUX.
            class_4597 maskBs = new AlternatingMaskWrap(bs);
            method_3228(player, partialTicks, pitch, hand, swingProgress, stack, equipProgress, poseStack, maskBs,
                    light);
            // Flush both mask render types.
            bs.method_22994(PlayerMaskRenderType.MASK);
            bs.method_22994(PlayerMaskRenderType.MASK_AUX);
            // Reached only when the render and both flushes succeed. A failure leaves the
            // framebuffer unmarked, so the next writer clears it again.
            maskFb.markFilled();
        } catch (Throwable t) {
            // Any failure is logged and the capture skipped rather than thrown into the hand
            // renderer. The finally block still runs after this return.
            CytaDor.LOGGER.warn("AS-Outline: HMI arm mask capture failed: {}", t.toString());
            return;
        } finally {
            PlayerMaskRenderer.maskItemPass = prevMaskItem;
            cytador$armReentrant = false;
            // Runs on success and failure alike, including when no clear happened.
            mc.method_1522().method_1235(false);
        }
    }

    /**
     * Buffer source wrap that ignores the requested render type and alternates between
     * {@link PlayerMaskRenderType#MASK_AUX} and {@link PlayerMaskRenderType#MASK} on each call.
     */
    private static final class AlternatingMaskWrap implements class_4597 {
        private final class_4597.class_4598 bs;
        /**
         * Starts false, so calls alternate MASK_AUX, MASK, MASK_AUX, and so on: the first call
         * gets MASK_AUX.
         */
        private boolean useAux = false;
        AlternatingMaskWrap(class_4597.class_4598 bs) { this.bs = bs; }

        /**
         * The requested render type is discarded, so every piece of geometry lands in one of the
         * two mask types, whatever it asked for.
         */
        @Override public class_4588 getBuffer(class_1921 ignored) {
            useAux = !useAux;
            return bs.getBuffer(useAux ? PlayerMaskRenderType.MASK_AUX : PlayerMaskRenderType.MASK);
        }
    }
}
