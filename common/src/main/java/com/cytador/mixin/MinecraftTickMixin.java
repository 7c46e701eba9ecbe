/*
 * Adds the mod's per-tick client work after Minecraft.tick finishes, calling TestChests,
 * OutlineKeyHandler and EnchantParticleEmitter once per tick in that order.
 */
package com.cytador.mixin;

import com.cytador.client.debug.TestChests;
import com.cytador.client.particle.EnchantParticleEmitter;
import com.cytador.client.ui.OutlineKeyHandler;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the mod's per-tick client hooks at the end of {@code Minecraft.tick}.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftTickMixin {

    /**
     * TAIL placement lets these hooks see the state the rest of the tick left behind.
     */
    @Inject(method = "tick()V", at = @At("TAIL"))
    private void astoutline$onClientTickPost(CallbackInfo ci) {
        // The call order is fixed here, so each hook sees any changes the earlier hooks made on
        // the same tick.
        TestChests.tick();
        OutlineKeyHandler.onClientTickPost();
        EnchantParticleEmitter.onClientTick();
    }
}
