package com.cytador.mixin.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.client.BEWLRCapture;
import com.cytador.client.PlayerMaskRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * AzureLib silhouette capture. AzItemRenderer draws AzureLib items through its own renderByItem;
 * this hook replays that call through BEWLRCapture so the item gets an outline.
 *
 * The target and descriptor use Mojmap names with remapping disabled, and the shadowed
 * renderByItem (no packedOverlay argument) is called from the capture callback.
 */
@Mixin(targets = "mod/azure/azurelib/common/render/item/AzItemRenderer", remap = false)
public abstract class AzItemRendererMixin {
    /**
     * Shadow of the target's own five-argument renderByItem. Calling it from the capture callback
     * re-enters this hook, so the flag checks below must stay ahead of doCapture or the replay
     * would capture again.
     */
    @Shadow(remap = false)
    protected abstract void renderByItem(ItemStack stack, ItemDisplayContext camera,
                                         PoseStack stack1, MultiBufferSource buffer, int light);

    @Inject(method = "renderByItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void cytador$captureSilhouette(ItemStack stack, ItemDisplayContext camera,
                                             PoseStack poseStack, MultiBufferSource buffer,
                                             int light, CallbackInfo ci) {
        // Never capture from a re-entry inside the capture callback, and skip the item entirely
        // during an active mask-capture pass.
        if (BEWLRCapture.capturing) return;
        if (BEWLRCapture.fromCallSite) return;
        // Cancelling at HEAD skips the original body, so the item is not drawn at all during a
        // mask-capture pass.
        if (PlayerMaskRenderer.captureActive) { ci.cancel(); return; }

        // The target has no overlay parameter, so NO_OVERLAY fills the callback's overlay slot and
        // the lambda drops it.
        BEWLRCapture.doCapture(
                (s, c, ps, buf, l, o) -> renderByItem(s, c, ps, buf, l),
                stack, camera, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
    }
}
