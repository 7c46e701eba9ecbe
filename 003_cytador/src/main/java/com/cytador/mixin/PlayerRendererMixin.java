/*
 * Sets CurrentRenderEntity to the player passed into class_1007.method_4215 when that method
 * starts and clears it when it returns. Code reached while that method runs can then look up which
 * player the call belongs to.
 */
package com.cytador.mixin;

import com.cytador.client.CurrentRenderEntity;

import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1007.class)
public class PlayerRendererMixin {

    @Inject(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"))
    private void cytador$captureEntity(class_742 player, float entityYaw, float partialTick,
                                          class_4587 poseStack, class_4597 buffer,
                                          int packedLight, CallbackInfo ci) {
        // Injected at HEAD, so the player is stored before any of the method body runs and every
        // nested call sees it.
        CurrentRenderEntity.set(player);
    }

    @Inject(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("RETURN"))
    private void cytador$clearEntity(class_742 player, float entityYaw, float partialTick,
                                        class_4587 poseStack, class_4597 buffer,
                                        int packedLight, CallbackInfo ci) {
        // Clearing at each return keeps code run after this call from still seeing this player.
        CurrentRenderEntity.clear();
    }
}
