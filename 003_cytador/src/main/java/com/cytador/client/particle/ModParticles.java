/*
 * Declares the namespaced ids and particle type objects for the glow enchant particle and its
 * first-person hand variant; both ids use the astoutline namespace.
 */
package com.cytador.client.particle;

import net.minecraft.class_2400;
import net.minecraft.class_2960;

/** Ids and types of the mod's particles. */
public final class ModParticles {
    public static final class_2960 GLOW_ENCHANT_ID = class_2960.method_60655("astoutline", "glow_enchant");
    /** First-person held-item variant. */
    public static final class_2960 GLOW_ENCHANT_HAND_ID = class_2960.method_60655("astoutline", "glow_enchant_hand");
    public static final class_2400 GLOW_ENCHANT = new class_2400(false);
    public static final class_2400 GLOW_ENCHANT_HAND = new class_2400(false);

    private ModParticles() {}
}
