package com.cytador.mixin;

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
 * Capture la silhouette des objets rendus par le BEWLR ({@code class_756}).
 *
 * <ol>
 *   <li>Pendant une capture du joueur ({@code captureActive}), le rendu BEWLR est annulé.</li>
 *   <li>Pendant la passe de masque d'objet ({@code maskItemPass}), le rendu est laissé tel quel.</li>
 *   <li>Sinon, sous une projection en perspective, le rendu passe par {@link BEWLRCapture}.</li>
 * </ol>
 */
@Mixin(class_756.class)
public abstract class BEWLRMixin {

    /**
     * Cancelling at HEAD skips the whole render for this stack.
     */
    @Inject(method = "method_3166(Lnet/minecraft/class_1799;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;II)V",
            at = @At("HEAD"),
            cancellable = true)
    private void cytador$captureSilhouette(final class_1799 stack,
                                             final class_811 context,
                                             final class_4587 poseStack,
                                             final class_4597 buffer,
                                             final int packedLight,
                                             final int packedOverlay,
                                             final CallbackInfo ci) {
        // Either flag leaves the render unchanged. The lambda below calls method_3166 again, which
        // re-enters this handler.
        if (BEWLRCapture.capturing) return;
        if (BEWLRCapture.fromCallSite) return;

        // Une capture du joueur est en cours
        if (PlayerMaskRenderer.captureActive) {
            // Nothing is drawn for this stack while the player capture runs.
            ci.cancel();
            return;
        }

        if (PlayerMaskRenderer.maskItemPass) return;

        // m33 proche de 0 : projection en perspective, pas une projection orthographique d'interface.
        final Matrix4f rbProj = RenderSystem.getProjectionMatrix();
        // A perspective matrix has m33 = 0 and an orthographic one has m33 = 1, so 0.5 splits
        // them. The negated form also treats NaN as perspective, and a null projection skips
        // capture.
        if (rbProj != null && !(Math.abs(rbProj.m33()) >= 0.5f)) {
            // ci is not cancelled, so the normal render still runs after doCapture returns.
            BEWLRCapture.doCapture(
                    (s, c, p, b, l, o) -> ((class_756) (Object) this).method_3166(s, c, p, b, l, o),
                    stack, context, poseStack, buffer, packedLight, packedOverlay);
        }
    }
}
