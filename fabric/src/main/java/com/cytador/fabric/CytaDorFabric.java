/*
 * Runs once at Fabric client startup: two particle types go into the built-in particle registry
 * under their ids, then shared client setup and the saved outline settings follow, and a log line
 * reports how many keybinds OutlineKeybinds holds.
 */
package com.cytador.fabric;

import com.cytador.CytaDor;
import com.cytador.client.OutlineConfigStore;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Fabric client entrypoint — registers the particle types and loads the client state.
 */
public final class CytaDorFabric implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        Registry.register(
                BuiltInRegistries.PARTICLE_TYPE,
                com.cytador.client.particle.ModParticles.GLOW_ENCHANT_ID,
                com.cytador.client.particle.ModParticles.GLOW_ENCHANT);
        // This is the hand variant; ParticleProvidersMixin gives it a provider built with an extra
        // true flag.
        Registry.register(
                BuiltInRegistries.PARTICLE_TYPE,
                com.cytador.client.particle.ModParticles.GLOW_ENCHANT_HAND_ID,
                com.cytador.client.particle.ModParticles.GLOW_ENCHANT_HAND);

        // Only counted here, for the log line below.
        int keys = com.cytador.client.ui.OutlineKeybinds.ALL.length;

        CytaDor.initClient();
        OutlineConfigStore.load();

        com.cytador.CytaDor.LOGGER.info(
                "AS-Outline: {} keybinds installés (Fabric).", keys);
    }
}
