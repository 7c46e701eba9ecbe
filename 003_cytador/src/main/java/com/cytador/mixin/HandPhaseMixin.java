package com.cytador.mixin;

import com.cytador.client.HandRenderPass;

import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Signale le début (HEAD) et la fin (RETURN) du rendu des objets en main à la première personne
 * à {@code HandRenderPass}. Priorité 500.
 */
@Mixin(value = class_759.class, priority = 500)
public abstract class HandPhaseMixin {

    /**
     * Begin and end bracket method_22976.
     */
    @Inject(
            method = "method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_4597$class_4598;Lnet/minecraft/class_746;I)V",
            at = @At("HEAD"))
    private void cytador$handPhaseBegin(final CallbackInfo ci) {
        HandRenderPass.begin();
    }

    /**
     * RETURN covers every normal exit. If the method throws, end is not called.
     */
    @Inject(
            method = "method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_4597$class_4598;Lnet/minecraft/class_746;I)V",
            at = @At("RETURN"))
    private void cytador$handPhaseEnd(final CallbackInfo ci) {
        HandRenderPass.end();
    }
}
