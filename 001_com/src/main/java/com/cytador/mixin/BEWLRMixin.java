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

/**
 * Captures the silhouette of items drawn through
 * {@code BlockEntityWithoutLevelRenderer.renderByItem(...)} (shields, banners, beds,
 * skulls, chests, etc.).
 */
@Mixin(BlockEntityWithoutLevelRenderer.class)
public abstract class BEWLRMixin {

    /**
     * Injected at HEAD and cancellable, so the mask capture pass can drop the vanilla item render
     * before any of it runs.
     */
    @Inject(
            method = "renderByItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void cytador$captureSilhouette(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                                              MultiBufferSource inBuffer, int light, int overlay,
                                              CallbackInfo ci) {
        // Re-entered from our own capture callback; guard against recursion.
        if (BEWLRCapture.capturing) return;

        // Calls made from our own draw path are not captured again.
        if (BEWLRCapture.fromCallSite) return;

        // Player mask capture in progress — skip the item render entirely.
        if (PlayerMaskRenderer.captureActive) {
            // Cancelling at HEAD skips the whole vanilla body, so nothing is written to the
            // caller's buffers while the player mask is being captured.
            ci.cancel();
            return;
        }

        // Rendered as part of the player mask pass; the mask already covers it.
        if (PlayerMaskRenderer.maskItemPass) return;

        // Only capture under a perspective projection (m33 near 0); orthographic
        // projections such as GUI rendering have m33 near 1.
        Matrix4f rbProj = com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix();
        // A perspective projection has m33 = 0 and an orthographic one has m33 = 1, so 0.5 splits
        // them. A null matrix skips capture, but the normal render still runs.
        if (rbProj != null && !(Math.abs(rbProj.m33()) >= 0.5F)) {
            // The callback calls renderByItem on this same renderer, which re-enters this hook and
            // is stopped by the capturing check. The vanilla render is not cancelled afterwards.
            BEWLRCapture.doCapture(
                    (s, c, p, b, l, o) -> ((BlockEntityWithoutLevelRenderer)(Object)this).renderByItem(s, c, p, b, l, o),
                    stack, ctx, pose, inBuffer, light, overlay
            );
        }
    }
}
