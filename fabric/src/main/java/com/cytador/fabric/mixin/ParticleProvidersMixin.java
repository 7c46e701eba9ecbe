/*
 * Gives the two glow-enchant particle types their sprite-based providers at the end of
 * ParticleResources.registerProviders(), after the vanilla providers are in place. An invoker
 * exposes ParticleResources.register so that both types go through the same path as the vanilla
 * particles. Both types use GlowEnchantParticle.Provider, and the hand variant passes true as an
 * extra argument.
 */
package com.cytador.fabric.mixin;

import com.cytador.client.particle.GlowEnchantParticle;
import com.cytador.client.particle.ModParticles;

import net.minecraft.client.particle.ParticleResources;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Registers our particle factories alongside the vanilla ones.
 *
 * <p>Injected after {@code registerProviders()} and calling
 * {@code ParticleResources.register}, the method Minecraft uses itself.</p>
 */
@Mixin(ParticleResources.class)
public abstract class ParticleProvidersMixin {

    /**
     * Mixin generates the body, which forwards to ParticleResources.register on the target
     * instance.
     */
    @Invoker("register")
    abstract <T extends ParticleOptions> void astoutline$register(
            ParticleType<T> type, ParticleResources.SpriteParticleRegistration<T> registration);

    @Inject(method = "registerProviders()V", at = @At("TAIL"))
    private void astoutline$providers(CallbackInfo ci) {
        astoutline$register(ModParticles.GLOW_ENCHANT, GlowEnchantParticle.Provider::new);
        astoutline$register(ModParticles.GLOW_ENCHANT_HAND,
                spriteSet -> new GlowEnchantParticle.Provider(spriteSet, true));
    }
}
