/*
 * Adds two first-person hooks to the held-item renderer that draw the arm and held item a second
 * time into player-mask buffers, without cancelling the normal render. Both run only in first
 * person with outlines enabled and no player-mask capture active, and under deferred outlines only
 * if the mask is allowed under shaders. At most one of them does any work, chosen by whether
 * Punchy is active. Under deferred outlines each bakes the current model-view into a fresh pose
 * stack, renders into the arm capture buffer and passes on the projection. Otherwise the Punchy
 * path draws its capture inline, while the other path renders straight into the mask framebuffer
 * through alternating mask render types.
 */
package com.cytador.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.PlayerMaskRenderType;
import com.cytador.client.PlayerMaskRenderer;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;
import com.cytador.client.fb.PlayerMaskFramebuffer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the first-person arm and held item into the player mask. Two injections:
 *
 * <ul>
 *   <li><b>Punchy.</b> At the head of {@code renderHandsWithItems}, renders Punchy's
 *       first-person view into the arm capture buffer.</li>
 *   <li><b>Without Punchy.</b> At the head of {@code renderArmWithItem}, re-renders the
 *       arm and held item into the mask buffers.</li>
 * </ul>
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {

    /**
     * Mixin binds this to the target's own method, so calls below re-run the vanilla arm render;
     * the throwing body is never the one executed once the shadow is applied.
     */
    @Shadow
    private void renderArmWithItem(AbstractClientPlayer player, float partialTicks, float pitch, InteractionHand hand,
                                   float swingProgress, ItemStack stack, float equipProgress,
                                   PoseStack poseStack, MultiBufferSource buffer, int combinedLight) {
        throw new AssertionError("@Shadow stub");
    }

    /**
     * Set while this mixin's own renderArmWithItem call runs, so the HEAD injection fired by that
     * nested call returns at once instead of recursing without end.
     */
    private static boolean cytador$hmiArmReentrant = false;
    /**
     * Same guard for the Punchy hook, held for the duration of the renderFirstPerson call.
     */
    private static boolean cytador$punchyReentrant = false;

    /** Punchy path: render the first-person view into the arm capture buffer. */
    @Inject(
            method = "renderHandsWithItems(FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;Lnet/minecraft/client/player/LocalPlayer;I)V",
            at = @At("HEAD")
    )
    private void cytador$capturePunchyArmMask(float partialTicks, PoseStack poseStack,
                                                 MultiBufferSource.BufferSource bufferSource,
                                                 LocalPlayer player, int combinedLight,
                                                 CallbackInfo ci) {
        if (cytador$punchyReentrant) return;
        if (PlayerMaskRenderer.captureActive) return;
        if (!OutlineConfig.enabled) return;
        boolean shaders = IrisCompat.useDeferredOutline();
        if (shaders && !OutlineConfig.playerMaskUnderShaders) return;
        if (!PunchyCompat.isActive()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) return;
        // Only the local player's own hands are captured.
        if (mc.player == null || mc.player != player) return;

        // Bake the current model-view into a fresh PoseStack for the capture render.
        Matrix4f modelView  = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poseStack.last().pose());
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        PoseStack identity  = new PoseStack();
        identity.last().pose().set(modelView);
        // The normal matrix is the inverse transpose of the model-view's upper 3x3 part; for
        // example, a uniform scale of 2 yields a normal scale of 0.5.
        identity.last().normal().set(new Matrix3f(modelView).normal());

        // While maskItemPass is set, BEWLRMixin leaves items drawn here uncaptured; the previous
        // value rather than false is restored so an enclosing pass keeps its flag.
        boolean prevMask = PlayerMaskRenderer.maskItemPass;
        PlayerMaskRenderer.maskItemPass = true;
        cytador$punchyReentrant = true;
        try {
            PunchyCompat.renderFirstPerson(
                    (ItemInHandRenderer) (Object) this, player, partialTicks, identity,
                    PlayerMaskRenderer.armCaptureBuffer(), combinedLight);
        } finally {
            PlayerMaskRenderer.maskItemPass = prevMask;
            cytador$punchyReentrant = false;
        }

        PunchyCompat.captureOurPivot();

        // Under deferred outlines the projection is only recorded with the capture; otherwise the
        // captured arm is drawn right away with it.
        if (shaders) {
            PlayerMaskRenderer.markArmCaptured(projection);
        } else {
            PlayerMaskRenderer.drawArmCaptureInline(projection);
        }
    }

    /**
     * Captures the arm and held-item silhouette into the player mask by calling
     * {@code renderArmWithItem} again with the mask buffers.
     *
     * <p>Skipped for items carrying a map id.
     */
    @Inject(
            method = "renderArmWithItem(Lnet/minecraft/client/player/AbstractClientPlayer;FFLnet/minecraft/world/InteractionHand;FLnet/minecraft/world/item/ItemStack;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD")
    )
    private void cytador$captureHmiArmMask(AbstractClientPlayer player, float partialTicks, float pitch,
                                              InteractionHand hand, float swingProgress, ItemStack stack,
                                              float equipProgress, PoseStack poseStack,
                                              MultiBufferSource buffer, int light, CallbackInfo ci) {
        if (cytador$hmiArmReentrant) return;
        if (PlayerMaskRenderer.captureActive) return;
        if (!OutlineConfig.enabled) return;
        if (stack.has(DataComponents.MAP_ID)) return;
        boolean shaders = IrisCompat.useDeferredOutline();
        if (shaders && !OutlineConfig.playerMaskUnderShaders) return;
        // Punchy is handled by the renderHandsWithItems hook.
        if (PunchyCompat.isActive()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) return;
        // Unlike the Punchy hook, the player passed in is not compared with mc.player, so any
        // player rendered through this method is captured.
        if (mc.player == null) return;

        // Same baking as the Punchy path, but this single hand is re-rendered directly through the
        // shadowed method into the arm capture buffer.
        if (shaders) {
            // Bake the current model-view into a fresh PoseStack and render into the
            // arm capture buffer.
            Matrix4f modelView = new org.joml.Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix())
                    .mul(poseStack.last().pose());
            Matrix4f proj = new org.joml.Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
            PoseStack ps = new PoseStack();
            ps.last().pose().set(modelView);
            ps.last().normal().set(new org.joml.Matrix3f(modelView).normal());
            boolean prevMaskItem = PlayerMaskRenderer.maskItemPass;
            PlayerMaskRenderer.maskItemPass = true;
            cytador$hmiArmReentrant = true;
            try {
                renderArmWithItem(player, partialTicks, pitch, hand, swingProgress,
                        stack, equipProgress, ps, PlayerMaskRenderer.armCaptureBuffer(), light);
            } finally {
                PlayerMaskRenderer.maskItemPass = prevMaskItem;
                cytador$hmiArmReentrant = false;
            }
            PlayerMaskRenderer.markArmCaptured(proj);
            // Returning here keeps the shader path away from the mask framebuffer used below.
            return;
        }

        // Drawing directly into the mask needs a BufferSource whose batches can be flushed;
        // without one, or without a mask framebuffer, nothing is captured.
        MultiBufferSource.BufferSource bs = IrisCompat.unwrap(buffer);
        if (bs == null) return;
        PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
        if (maskFb == null) return;

        cytador$hmiArmReentrant = true;
        boolean prevMaskItem = PlayerMaskRenderer.maskItemPass;
        PlayerMaskRenderer.maskItemPass = true;
        try {
            // The mask is cleared only while it is empty: the first hand clears it and marks it
            // filled, so a second hand's call adds to it instead of wiping it, and the main target
            // is rebound for writing right after the clear.
            if (!maskFb.hasContent()) {
                maskFb.clearAndBind();
                mc.getMainRenderTarget().bindWrite(false);
            }
            // Every buffer request alternates between the MASK and MASK_AUX render types.
            MultiBufferSource maskBs = new AlternatingMaskWrap(bs);
            renderArmWithItem(player, partialTicks, pitch, hand, swingProgress,
                    stack, equipProgress, poseStack, maskBs, light);
            // Flushing both mask types now draws this hand's geometry before the framebuffer is
            // marked filled and before the main target is rebound.
            bs.endBatch(PlayerMaskRenderType.MASK);
            bs.endBatch(PlayerMaskRenderType.MASK_AUX);
            maskFb.markFilled();
        } catch (Throwable t) {
            // Errors are logged rather than rethrown, and the injection never cancels, so the
            // normal hand render still runs after a failed capture.
            CytaDor.LOGGER.warn("AS-Outline: HMI arm mask capture failed: {}", t.toString());
        } finally {
            PlayerMaskRenderer.maskItemPass = prevMaskItem;
            cytador$hmiArmReentrant = false;
            // Rebinding in finally leaves the main target bound for writing even when the capture
            // threw.
            mc.getMainRenderTarget().bindWrite(false);
        }
    }

    /**
     * Sends every buffer request to a mask render type whatever type was asked for; a new instance
     * per capture means the alternation restarts each time.
     */
    private static final class AlternatingMaskWrap implements MultiBufferSource {
        private final MultiBufferSource.BufferSource bs;
        private boolean useAux = false;
        AlternatingMaskWrap(MultiBufferSource.BufferSource bs) { this.bs = bs; }
        @Override
        public VertexConsumer getBuffer(RenderType ignored) {
            // Toggling before choosing makes the order MASK_AUX, MASK, MASK_AUX and so on,
            // starting with the first request.
            useAux = !useAux;
            return bs.getBuffer(useAux ? PlayerMaskRenderType.MASK_AUX : PlayerMaskRenderType.MASK);
        }
    }
}
