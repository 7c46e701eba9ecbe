/*
 * Declares the mod's two glow particle types in a deferred register under the "astoutline"
 * namespace; the entries differ only by id, and both are built with SimpleParticleType(false).
 */
package com.cytador.client;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {

    /**
     * Entries become resolvable only after this register is attached to a mod event bus, and
     * reading a holder before registration completes fails.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "astoutline");

    /** Particule world-space. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GLOW_ENCHANT =
            PARTICLE_TYPES.register("glow_enchant", () -> new SimpleParticleType(false));

    /** Variante pour l'item tenu en main. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GLOW_ENCHANT_HAND =
            PARTICLE_TYPES.register("glow_enchant_hand", () -> new SimpleParticleType(false));

    private ModParticles() {}
}
