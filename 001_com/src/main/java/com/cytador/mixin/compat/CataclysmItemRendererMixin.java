package com.cytador.mixin.compat;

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
 * L_Ender's Cataclysm silhouette capture. Cataclysm items drawn through
 * CMItemstackRenderer.renderByItem are replayed through BEWLRCapture so they get an outline.
 */
@Mixin(targets = "com/github/L_Ender/cataclysm/client/render/CMItemstackRenderer", remap = false)
public abstract class CataclysmItemRendererMixin {
    /**
     * Unlike the AzureLib target, this descriptor ends in two ints: packed light, then overlay.
     */
    @Inject(method = "renderByItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void cytador$captureSilhouette(ItemStack stack, ItemDisplayContext context,
                                             PoseStack poseStack, MultiBufferSource buffer,
                                             int packedLight, int overlay, CallbackInfo ci) {
        // Never capture from a re-entry inside the capture callback, and skip the item entirely
        // during an active mask-capture pass.
        if (BEWLRCapture.capturing) return;
        if (BEWLRCapture.fromCallSite) return;
        if (PlayerMaskRenderer.captureActive) { ci.cancel(); return; }
        // Checked after captureActive, so a mask-capture pass still cancels. During the mask item
        // pass, the real item draws without capture.
        if (PlayerMaskRenderer.maskItemPass) return; // draw the real item during the mask item pass

        // Capture only while the projection's m33 is below 0.5; otherwise the item renders normally.
        Matrix4f rbProj = RenderSystem.getProjectionMatrix();
        // A perspective projection has m33 of 0 and an orthographic one has 1, so only perspective
        // renders are captured. A null matrix also skips capture.
        if (rbProj == null || Math.abs(rbProj.m33()) >= 0.5f) return;
        // The lambda calls renderByItem on this through the BEWLR type, which re-enters this hook.
        // The capturing and fromCallSite checks above keep that replay from capturing again.
        BEWLRCapture.doCapture(
                (s, c, ps, buf, l, o) -> ((BlockEntityWithoutLevelRenderer) (Object) this)
                        .renderByItem(s, c, ps, buf, l, o),
                stack, context, poseStack, buffer, packedLight, overlay);
    }
}
