package com.cytador.mixin;

import com.cytador.client.particle.EnchantParticleEmitter;

import net.minecraft.class_702;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the TAIL of {@code class_702.method_3049} so
 * {@link EnchantParticleEmitter} runs after the particles are rendered.
 */
@Mixin(class_702.class)
public abstract class ParticleEngineMixin {

    /**
     * TAIL fires only before the final return, so an early return from method_3049 skips the
     * emitter. The descriptor must match that method exactly.
     */
    @Inject(method = "method_3049(Lnet/minecraft/class_765;Lnet/minecraft/class_4184;F)V",
            at = @At("TAIL"))
    private void astoutline$afterParticles(CallbackInfo ci) {
        EnchantParticleEmitter.afterParticles();
    }
}
