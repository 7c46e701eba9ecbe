/*
 * Spawns a GlowEnchantParticle through its Provider in a client level, ticks it, and checks
 * isAlive at both ends of its lifetime scaled by OutlineConfig.runeLifetime, a static setting
 * restored after each test.
 */
package com.cytador.client.particle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytador.client.OutlineConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.RegistryAccess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A world rune lives 40 to 59 ticks times the Rune lifetime setting, then dies. */
class GlowEnchantParticleTest {

    private final ClientLevel level = new ClientLevel(new RegistryAccess());

    @AfterEach
    void backToDefaults() {
        OutlineConfig.runeLifetime = OutlineConfig.DEF_RUNE_LIFETIME;
    }

    @Test
    void aRuneDiesAfterItsLifetimeTimesTheSetting() {
        OutlineConfig.runeLifetime = 0.1f; // 4 to 6 ticks
        Particle rune = spawn();
        // After 4 ticks it must live; 3 more make 7, past the longest life of 6.
        assertTrue(ticks(rune, 4), "alive through its shortest life");
        assertFalse(ticks(rune, 3), "dead past its longest life");

        OutlineConfig.runeLifetime = 1f; // 40 to 59 ticks
        rune = spawn();
        assertTrue(ticks(rune, 40), "alive through its shortest life");
        // 40 ticks plus 20 more make 60, one past the longest life of 59.
        assertFalse(ticks(rune, 20), "dead past its longest life");
    }

    private Particle spawn() {
        // The provider gets a function that returns null for any random source.
        return new GlowEnchantParticle.Provider(random -> null)
                .createParticle(ModParticles.GLOW_ENCHANT, level, 0, 0, 0, 0, 0, 0, level.getRandom());
    }

    /** Ticks the rune n times; true if it is still alive. */
    private static boolean ticks(Particle rune, int n) {
        for (int i = 0; i < n; i++) rune.tick();
        return rune.isAlive();
    }
}
