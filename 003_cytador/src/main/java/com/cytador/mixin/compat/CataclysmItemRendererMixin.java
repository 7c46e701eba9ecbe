/*
 * Hooks the start of Cataclysm's item renderByItem and hands the call to BEWLRCapture.doCapture
 * when no capture or mask pass is in progress and the current projection is perspective. The
 * callback re-invokes the renderer through class_756.method_3166. PlayerMaskRenderer.captureActive
 * cancels drawing. Every other case, including an orthographic or missing projection, falls
 * through to the unchanged target body. The body also runs after doCapture, since ci is left
 * uncancelled.
 */
package com.cytador.mixin.compat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.client.BEWLRCapture;
import com.cytador.client.PlayerMaskRenderer;

import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_756;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures a silhouette for items rendered through Cataclysm's item renderer.
 */
@Mixin(targets = "com/github/L_Ender/cataclysm/client/render/CMItemstackRenderer", remap = false)
public abstract class CataclysmItemRendererMixin {

    @Inject(method = "renderByItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void cytador$captureSilhouette(class_1799 stack, class_811 context, class_4587 poseStack, class_4597 buffer, int packedLight, int packedOverlay, CallbackInfo ci) {
        if (BEWLRCapture.capturing) return;
        if (BEWLRCapture.fromCallSite) return;

        if (PlayerMaskRenderer.captureActive) {
            ci.cancel();
            return;
        }

        // During a mask item pass, the item renders normally with no capture.
        if (PlayerMaskRenderer.maskItemPass) return;

        // Capture only under a perspective projection; orthographic projections are skipped.
        Matrix4f rbProj = RenderSystem.getProjectionMatrix();
        // A perspective matrix has m33 = 0 and an orthographic one has m33 = 1, so 0 passes the
        // 0.5 test and 1 fails it; a null matrix also skips capture.
        if (rbProj != null && !(Math.abs(rbProj.m33()) >= 0.5f)) {
            // The cast through Object lets the mixin call the target's own renderByItem as
            // class_756.method_3166, passing the real overlay value instead of a constant.
            BEWLRCapture.doCapture((renderStack, renderContext, renderPoseStack, renderBuffer, renderLight, renderOverlay) -> ((class_756) (Object) this).method_3166(renderStack, renderContext, renderPoseStack, renderBuffer, renderLight, renderOverlay), stack, context, poseStack, buffer, packedLight, packedOverlay);
            return;
        }
    }
}
