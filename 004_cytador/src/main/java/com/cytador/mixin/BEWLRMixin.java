package com.cytador.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.client.BEWLRCapture;
import com.cytador.client.PlayerMaskRenderer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntityWithoutLevelRenderer.class)
public abstract class BEWLRMixin {

    /**
     * HEAD plus cancellable is required for the suppression below; the guard order matters because
     * captureActive must win over the capture branch.
     */
    @Inject(
        method = "renderByItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void cytador$captureSilhouette(
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay,
            CallbackInfo ci) {

        // Don't interfere with the BEWLR renderer's own capture passes
        if (BEWLRCapture.capturing) return;

        // During arm captures, suppress the BEWLR render entirely.
        if (PlayerMaskRenderer.captureActive) {
            // Cancelling skips vanilla renderByItem completely, so no BEWLR geometry reaches the
            // arm capture buffers.
            ci.cancel();
            return;
        }
        if (PlayerMaskRenderer.maskItemPass) {
            // Mask item pass outside an arm capture -- let the item render normally.
            return;
        }

        // Only capture under a perspective projection (m33 close to 0);
        // orthographic projections such as GUI rendering are skipped.
        Matrix4f rbProj = RenderSystem.getProjectionMatrix();
        // Perspective matrices have m33 = 0 and orthographic ones (GUI) have m33 = 1, so 0.5
        // separates them. Example: m33 0 → captured, m33 1 → skipped. A NaN m33 also passes the
        // negated test. A null matrix skips capture.
        if (rbProj != null && !(Math.abs(rbProj.m33()) >= 0.5f)) {
            // Capture happens before the vanilla body, which still runs afterwards because the
            // callback isn't cancelled here.
            BEWLRCapture.doCapture(
                (BlockEntityWithoutLevelRenderer) (Object) this,
                stack, context, poseStack, buffer, packedLight, packedOverlay);
        }
    }
}
