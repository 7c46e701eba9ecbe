/*
 * Re-renders the local player's first-person arm and held item into player-mask buffers at the
 * start of the vanilla hand render, so their silhouette can be captured. When Punchy is active,
 * the renderHandsWithItems hook reruns Punchy's first-person render; otherwise the
 * renderArmWithItem hook reruns that method itself through the shadowed copy. Under a shader pack
 * both paths write into PlayerMaskRenderer's arm capture buffer and then mark the capture with the
 * current projection. Without shaders the arm path draws straight into the mask framebuffer, while
 * the Punchy path draws its capture inline. Static reentrancy flags stop each re-render from
 * capturing again, and maskItemPass is set for the re-render and restored afterwards.
 */
package com.cytador.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.CytaDor;
import com.cytador.client.HoldMyItemsCompat;
import com.cytador.client.IrisCompat;
import com.cytador.client.OutlineConfig;
import com.cytador.client.PlayerMaskFramebuffer;
import com.cytador.client.PlayerMaskRenderType;
import com.cytador.client.PlayerMaskRenderer;
import com.cytador.client.PunchyCompat;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures player-mask silhouettes for the local player's first-person arms
 * plus any item they're holding, with separate paths for Punchy and for the
 * regular/HoldMyItems arm render.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {

    /**
     * Shadowed so this mixin can call the target's own renderArmWithItem; the empty body here is
     * never what runs.
     */
    @Shadow
    private void renderArmWithItem(AbstractClientPlayer player, float partialTicks,
                                   float xRot, InteractionHand hand, float attackedAt,
                                   ItemStack stack, float equipProgress,
                                   PoseStack poseStack, MultiBufferSource buffer,
                                   int combinedLight) {}

    /**
     * Injected at the end of renderPlayerArm but has no effect; arm capture happens in the two
     * HEAD hooks below.
     */
    @Inject(method = "renderPlayerArm(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IFFLnet/minecraft/world/entity/HumanoidArm;)V", at = @At("TAIL"))
    private void cytador$captureArmMask(PoseStack poseStack, MultiBufferSource buffer,
                                           int packedLight, float equipProgress,
                                           float swing, HumanoidArm arm, CallbackInfo ci) {
        // No-op
    }

    /**
     * True only while the re-render below runs, so the nested renderArmWithItem call returns at
     * the first check. Static, so one flag is shared by every renderer instance.
     */
    private static boolean cytador$hmiArmReentrant = false;
    /**
     * Makes the info log below fire only on the first call that passes every check.
     */
    private static boolean cytador$hmiArmLogged = false;

    /**
     * Captures the arm+item mask at HEAD of renderArmWithItem by re-rendering
     * the arm into the mask buffers, guarded against reentry.
     */
    @Inject(method = "renderArmWithItem(Lnet/minecraft/client/player/AbstractClientPlayer;FFLnet/minecraft/world/InteractionHand;FLnet/minecraft/world/item/ItemStack;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"))
    private void cytador$captureHmiArmMask(
            AbstractClientPlayer player, float partialTicks, float pitch,
            InteractionHand hand, float swingProgress, ItemStack stack, float equipProgress,
            PoseStack poseStack, MultiBufferSource buffer, int light, CallbackInfo ci) {
        // Reentrancy guard - our own re-render calls this method again
        if (cytador$hmiArmReentrant) return;

        // Don't interfere with our own capture passes
        if (PlayerMaskRenderer.captureActive) return;

        // Master toggle
        if (!OutlineConfig.enabled) return;

        // Maps are not captured
        if (stack.has(DataComponents.MAP_ID)) return;

        // Read once so the shader gate and the later choice between the buffer path and the
        // framebuffer path use the same answer.
        boolean shaders = IrisCompat.isShaderPackActive();

        // Under shaders this mask pass is gated by playerMaskUnderShaders.
        if (shaders && !OutlineConfig.playerMaskUnderShaders) return;

        // Punchy's arm+item capture is handled in cytador$capturePunchyArmMask
        if (PunchyCompat.isActive()) return;

        Minecraft mc = Minecraft.getInstance();

        // Only capture in first person.
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) return;
        if (mc.player == null) return;

        if (!cytador$hmiArmLogged) {
            cytador$hmiArmLogged = true;
            CytaDor.LOGGER.info(
                "AS-Outline: first-person arm+item mask hook FIRED (hmi={}, hand={}, item={})",
                HoldMyItemsCompat.isLoaded(), hand, stack.getItem());
        }

        // Shader path: the RenderSystem model-view is baked into a fresh PoseStack so the arm
        // renders into the capture buffer with the full transform, and the projection is kept for
        // when the capture is drawn.
        if (shaders) {
            // Both matrices are copied, so neither the global model-view nor the caller's pose is
            // changed.
            Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix())
                .mul(poseStack.last().pose());
            Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
            PoseStack ps = new PoseStack();
            ps.last().pose().set(modelView);
            // JOML's normal() gives the inverse transpose of the 3x3 part, so normals stay
            // consistent with the baked model-view.
            ps.last().normal().set(new Matrix3f(modelView).normal());
            // The previous value is saved and restored rather than reset to false, so an enclosing
            // pass that already set it keeps it.
            boolean prevMask = PlayerMaskRenderer.maskItemPass;
            PlayerMaskRenderer.maskItemPass = true;
            cytador$hmiArmReentrant = true;
            // try/finally restores both flags even if the re-render throws; the exception still
            // propagates, and markArmCaptured is then skipped.
            try {
                renderArmWithItem(player, partialTicks, pitch, hand, swingProgress, stack,
                    equipProgress, ps, PlayerMaskRenderer.armCaptureBuffer(), light);
            } finally {
                PlayerMaskRenderer.maskItemPass = prevMask;
                cytador$hmiArmReentrant = false;
            }
            PlayerMaskRenderer.markArmCaptured(proj);
            return;
        }

        // Unwrap to BufferSource for batch operations
        MultiBufferSource.BufferSource bs = IrisCompat.unwrap(buffer);
        // Skips the capture when the buffer can't be unwrapped, because both mask batches are
        // flushed on the BufferSource directly.
        if (bs == null) return;

        PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
        // A missing mask framebuffer also skips the capture.
        if (maskFb == null) return;

        // Set before the try so the nested call is guarded from the start; the finally block
        // clears it on every exit.
        cytador$hmiArmReentrant = true;
        boolean prevMaskItem = PlayerMaskRenderer.maskItemPass;
        PlayerMaskRenderer.maskItemPass = true;
        try {
            // Clears only while the mask holds no content, so later captures add to the existing
            // silhouette instead of erasing it.
            if (!maskFb.hasContent()) {
                maskFb.clearAndBind();
                // Restore the main render target after clearing the mask
                mc.getMainRenderTarget().bindWrite(false);
            }
            // Alternate between MASK and MASK_AUX across consecutive getBuffer calls.
            MultiBufferSource maskBs = new AlternatingMaskWrap(bs);
            // Uses the caller's own poseStack, since this path draws with the live RenderSystem
            // matrices rather than a baked copy.
            renderArmWithItem(player, partialTicks, pitch, hand, swingProgress, stack,
                equipProgress, poseStack, maskBs, light);
            // Both mask batches are flushed here, so the arm geometry is drawn before the hook
            // returns and vanilla rendering goes on with the same BufferSource.
            bs.endBatch(PlayerMaskRenderType.MASK);
            bs.endBatch(PlayerMaskRenderType.MASK_AUX);
            // From here hasContent is true, so the next capture skips the clear.
            maskFb.markFilled();
        } catch (Throwable t) {
            // Any failure is only logged; the vanilla arm render still follows.
            CytaDor.LOGGER.warn("AS-Outline: HMI arm mask capture failed: {}", t.toString());
        } finally {
            PlayerMaskRenderer.maskItemPass = prevMaskItem;
            cytador$hmiArmReentrant = false;
            // Restore main RT binding
            mc.getMainRenderTarget().bindWrite(false);
        }
    }

    private static boolean cytador$punchyReentrant = false;
    private static boolean cytador$punchyLogged = false;

    /**
     * Punchy Compatibility: capture arm+item mask at HEAD of renderHandsWithItems
     * by re-running Punchy's first-person render into the arm capture buffer.
     */
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"))
    private void cytador$capturePunchyArmMask(
            float partialTicks, PoseStack poseStack,
            MultiBufferSource.BufferSource bufferSource,
            LocalPlayer player, int combinedLight,
            CallbackInfo ci) {
        // Returns when reached from inside Punchy's own re-render below.
        if (cytador$punchyReentrant) return;
        if (PlayerMaskRenderer.captureActive) return;
        // Master toggle
        if (!OutlineConfig.enabled) return;

        // Under shaders this mask pass is gated by playerMaskUnderShaders.
        boolean shaders = IrisCompat.isShaderPackActive();
        if (shaders && !OutlineConfig.playerMaskUnderShaders) return;

        // The arm hook returns when this same check passes, so with Punchy only this hook captures
        // and otherwise only the arm hook does.
        if (!PunchyCompat.isActive()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) return;
        // Limits the capture to the local player and also covers a null player.
        if (mc.player == null || mc.player != player) return;

        if (!cytador$punchyLogged) {
            cytador$punchyLogged = true;
            CytaDor.LOGGER.info("AS-Outline: Punchy arm+item mask hook FIRED");
        }

        // Same model-view baking as the shader branch of the arm hook, done here whether or not
        // shaders are on.
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix())
            .mul(poseStack.last().pose());
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        PoseStack ps = new PoseStack();
        ps.last().pose().set(modelView);
        ps.last().normal().set(new Matrix3f(modelView).normal());
        boolean prevMask = PlayerMaskRenderer.maskItemPass;
        PlayerMaskRenderer.maskItemPass = true;
        cytador$punchyReentrant = true;
        try {
            // Punchy's first-person render is rerun with the baked pose, writing into the arm
            // capture buffer instead of the real one.
            PunchyCompat.renderFirstPerson(
                    (ItemInHandRenderer)(Object)this, player, partialTicks, ps,
                    PlayerMaskRenderer.armCaptureBuffer(), combinedLight);
        } finally {
            PlayerMaskRenderer.maskItemPass = prevMask;
            cytador$punchyReentrant = false;
        }
        // Runs only after the re-render returned normally and both flags have been restored.
        PunchyCompat.captureOurPivot();
        // Under shaders the capture is marked for later; without them it is drawn right away with
        // the same projection.
        if (shaders) {
            PlayerMaskRenderer.markArmCaptured(proj);
        } else {
            PlayerMaskRenderer.drawArmCaptureInline(proj);
        }
    }

    /** Renders the right or left hand through the given PlayerRenderer. */
    private static void renderCaptureHand(boolean rightHand,
            PlayerRenderer renderer,
            AbstractClientPlayer player,
            PoseStack poseStack, MultiBufferSource buffer, int light) {
        // The flag picks renderRightHand or renderLeftHand; both get the same pose, buffer, light
        // and player.
        if (rightHand) renderer.renderRightHand(poseStack, buffer, light, player);
        else renderer.renderLeftHand(poseStack, buffer, light, player);
    }

    /** MultiBufferSource wrap that alternates between MASK and MASK_AUX on
     *  consecutive getBuffer calls, ignoring the requested render type. */
    private static final class AlternatingMaskWrap implements MultiBufferSource {
        /**
         * Every buffer request is routed to this BufferSource, which the arm hook flushes after
         * the re-render.
         */
        private final MultiBufferSource.BufferSource bs;
        /**
         * Starts false, so calls alternate: the first getBuffer returns MASK_AUX, the second MASK,
         * the third MASK_AUX.
         */
        private boolean useAux = false;
        AlternatingMaskWrap(MultiBufferSource.BufferSource bs) { this.bs = bs; }
        /**
         * The requested type is ignored, so every part of the arm and item lands in one of the two
         * mask types whatever its material.
         */
        @Override public VertexConsumer getBuffer(
                RenderType ignored) {
            // Flipped before choosing, so the answer depends only on how many calls came before.
            useAux = !useAux;
            return bs.getBuffer(useAux
                ? PlayerMaskRenderType.MASK_AUX
                : PlayerMaskRenderType.MASK);
        }
    }
}
