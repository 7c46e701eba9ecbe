/*
 * Publishes the item entity being drawn to CurrentRenderEntity for the length of
 * class_916.method_3996. The entity is set at HEAD and cleared at RETURN, so code reached from
 * that render call can tell which dropped item it is working for.
 */
package com.cytador.mixin;

import com.cytador.client.CurrentRenderEntity;

import net.minecraft.class_1542;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_916;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_916.class)
public class ItemEntityRendererMixin {
    /**
     * Because this is a HEAD injection, the entity is set before any of the renderer's own drawing
     * code runs.
     */
    @Inject(
            method = "method_3996(Lnet/minecraft/class_1542;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD")
    )
    private void cytador$captureEntity(final class_1542 entity,
                                         final float entityYaw,
                                         final float partialTick,
                                         final class_4587 poseStack,
                                         final class_4597 buffer,
                                         final int packedLight,
                                         final CallbackInfo ci) {
        CurrentRenderEntity.set(entity);
    }

    /**
     * RETURN fires before each normal return of method_3996, but not when the method throws. In
     * that case the entity set at HEAD stays in CurrentRenderEntity until the next set or clear.
     */
    @Inject(
            method = "method_3996(Lnet/minecraft/class_1542;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("RETURN")
    )
    private void cytador$clearEntity(final class_1542 entity,
                                       final float entityYaw,
                                       final float partialTick,
                                       final class_4587 poseStack,
                                       final class_4597 buffer,
                                       final int packedLight,
                                       final CallbackInfo ci) {
        CurrentRenderEntity.clear();
    }
}
