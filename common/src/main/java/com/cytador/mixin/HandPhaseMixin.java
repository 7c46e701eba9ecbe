/*
 * Opens and closes HandRenderPass around ItemInHandRenderer.submitHandsWithItems. It first hands
 * the hand's submit collector to FrameCamera, so later captures in the frame can use it.
 */
package com.cytador.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.client.HandRenderPass;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.gl.FrameCamera;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ItemInHandRenderer.class, priority = 500)
public abstract class HandPhaseMixin {

    // Debut de la PASSE MAIN : capture le collector main et ouvre la passe.
    @Inject(method = "submitHandsWithItems", at = @At("HEAD"))
    private void cytador$handPhaseBegin(float partialTicks, PoseStack poseStack, SubmitNodeCollector collector, LocalPlayer localPlayer, int lightCoords, CallbackInfo ci) {
        // The collector is stored before begin, so it is already set once the pass counts as open.
        FrameCamera.captureCollector(collector);
        OutlineDebug.bump("5.hand.passBegin");
        HandRenderPass.begin();
    }

    // Fin de la passe main.
    @Inject(method = "submitHandsWithItems", at = @At("RETURN"))
    private void cytador$handPhaseEnd(CallbackInfo ci) {
        // RETURN injects at each return of the method, so every normal exit closes the pass.
        HandRenderPass.end();
    }

}
