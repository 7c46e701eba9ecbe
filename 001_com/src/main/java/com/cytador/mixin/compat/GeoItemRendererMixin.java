package com.cytador.mixin.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.client.BEWLRCapture;
import com.cytador.client.PlayerMaskRenderer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * GeckoLib silhouette capture. GeoItemRenderer is a BlockEntityWithoutLevelRenderer; guard its
 * renderByItem and replay the whole call through BEWLRCapture so the item gets an outline.
 *
 * The target and descriptor use Mojmap names with remapping disabled.
 */
@Mixin(targets = "software/bernie/geckolib/renderer/GeoItemRenderer", remap = false)
public abstract class GeoItemRendererMixin {
    /**
     * Matches the BlockEntityWithoutLevelRenderer renderByItem signature, with light and overlay
     * as trailing ints.
     */
    @Inject(method = "renderByItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void cytador$captureSilhouette(ItemStack stack, ItemDisplayContext camera,
                                             PoseStack poseStack, MultiBufferSource buffer,
                                             int light, int overlay, CallbackInfo ci) {
        // Never capture from a re-entry inside the capture callback, and skip the item entirely
        // during an active mask-capture pass.
        if (BEWLRCapture.capturing) return;
        if (BEWLRCapture.fromCallSite) return;
        // Cancelling at HEAD skips the original body, so the item is not drawn during a
        // mask-capture pass.
        if (PlayerMaskRenderer.captureActive) { ci.cancel(); return; }
        // Unlike the Cataclysm hook, there is no projection or maskItemPass check, so every call
        // outside a mask pass is captured. The replay re-enters this hook, and the flags above
        // stop it.
        BEWLRCapture.doCapture(
                (s, c, ps, buf, l, o) -> ((BlockEntityWithoutLevelRenderer) (Object) this)
                        .renderByItem(s, c, ps, buf, l, o),
                stack, camera, poseStack, buffer, light, overlay);
    }
}
