package com.cytador.client.particle;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;

/**
 * Les types de particules et leurs identifiants.
 */
public final class ModParticles {

    /** Identifiant de la rune d'enchantement. */
    public static final Identifier GLOW_ENCHANT_ID =
            Identifier.fromNamespaceAndPath("astoutline", "glow_enchant");

    /** Identifiant de la rune de main. */
    public static final Identifier GLOW_ENCHANT_HAND_ID =
            Identifier.fromNamespaceAndPath("astoutline", "glow_enchant_hand");

    /** Rune d'enchantement ({@link GlowEnchantParticle}). */
    public static final SimpleParticleType GLOW_ENCHANT = new SimpleParticleType(false);

    /** Rune de main, dessinée par {@link HandParticleRenderer}. */
    public static final SimpleParticleType GLOW_ENCHANT_HAND = new SimpleParticleType(false);

    /**
     * Holds constants only. Both types pass false, so they do not override the client's particle
     * limiter.
     */
    private ModParticles() {}
}
