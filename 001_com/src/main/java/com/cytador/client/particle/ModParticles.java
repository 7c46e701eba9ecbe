package com.cytador.client.particle;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds the mod's particle types and their IDs.
 */
public final class ModParticles {

    private ModParticles() {}

    public static final ResourceLocation GLOW_ENCHANT_ID =
            ResourceLocation.fromNamespaceAndPath("astoutline", "glow_enchant");

    /**
     * With false, spawns of this type stay subject to the client's particle-amount setting instead
     * of bypassing it. The hand variant behaves the same.
     */
    public static final SimpleParticleType GLOW_ENCHANT =
            new SimpleParticleType(false /* overrideLimiter */);

    /** Hand variant of {@link #GLOW_ENCHANT}, spawned per held item. */
    public static final ResourceLocation GLOW_ENCHANT_HAND_ID =
            ResourceLocation.fromNamespaceAndPath("astoutline", "glow_enchant_hand");
    public static final SimpleParticleType GLOW_ENCHANT_HAND =
            new SimpleParticleType(false /* overrideLimiter */);
}
