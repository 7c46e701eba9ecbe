/*
 * Intercepts the start of AzureLib's item renderByItem so that each ordinary call is handed to
 * BEWLRCapture.doCapture with a callback that re-enters the shadowed method. Calls made while
 * BEWLRCapture.capturing or fromCallSite is set pass straight through to normal rendering. Calls
 * made while PlayerMaskRenderer.captureActive is set are dropped. After doCapture returns, the
 * original body still runs because ci is not cancelled on that path.
 */
package com.cytador.mixin.compat;

import com.cytador.client.BEWLRCapture;
import com.cytador.client.PlayerMaskRenderer;

import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures a silhouette for items rendered through AzureLib's item renderer.
 *
 * <p>{@code renderByItem} in AzItemRenderer is {@code protected}, so it is
 * exposed with {@code @Shadow} for the capture lambda to call.
 */
@Mixin(targets = "mod/azure/azurelib/common/render/item/AzItemRenderer", remap = false)
public abstract class AzItemRendererMixin {

    /**
     * Shadowed so the capture lambda can invoke the protected target method directly on this
     * renderer instance.
     */
    @Shadow(remap = false)
    protected abstract void renderByItem(class_1799 stack, class_811 context, class_4587 poseStack, class_4597 bufferSource, int combinedLight);

    @Inject(method = "renderByItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void cytador$captureSilhouette(class_1799 stack, class_811 context, class_4587 poseStack, class_4597 buffer, int packedLight, CallbackInfo ci) {
        // Either flag makes the hook step aside, so the target renders unchanged and no further
        // capture is started from this call.
        if (BEWLRCapture.capturing) return;
        if (BEWLRCapture.fromCallSite) return;

        // Cancelling skips the target body entirely, so nothing is drawn for this item while the
        // flag is set.
        if (PlayerMaskRenderer.captureActive) {
            ci.cancel();
            return;
        }

        // The AzureLib method has no overlay parameter, so the lambda drops renderOverlay, and
        // doCapture is given class_4608.field_21444 as the overlay value.
        BEWLRCapture.doCapture((renderStack, renderContext, renderPoseStack, renderBuffer, renderLight, renderOverlay) -> this.renderByItem(renderStack, renderContext, renderPoseStack, renderBuffer, renderLight), stack, context, poseStack, buffer, packedLight, class_4608.field_21444);
    }
}
