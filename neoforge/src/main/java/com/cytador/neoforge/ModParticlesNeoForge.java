/*
 * Defers registration of the two shared particle types under the astoutline namespace until
 * CytaDorNeoForge attaches this register to the mod bus.
 */
package com.cytador.neoforge;

import com.cytador.client.particle.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticlesNeoForge {
    private ModParticlesNeoForge() {}

    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "astoutline");

    static {
        // The suppliers hand back the shared ModParticles instances instead of constructing new
        // types.
        PARTICLE_TYPES.register("glow_enchant",      () -> ModParticles.GLOW_ENCHANT);
        PARTICLE_TYPES.register("glow_enchant_hand", () -> ModParticles.GLOW_ENCHANT_HAND);
    }
}
