/*
 * Fabric client entry point. It registers the two glow particle types in the registry under their
 * ModParticles ids, then runs the shared client initialisation and loads the saved outline
 * configuration.
 */
package com.cytador.fabric;

import com.cytador.CytaDor;
import com.cytador.client.OutlineConfigStore;
import com.cytador.client.particle.ModParticles;
import com.cytador.client.ui.OutlineKeybinds;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_2378;
import net.minecraft.class_7923;

/**
 * Point d'entrée client Fabric. Enregistre les types de particules, initialise le client
 * et charge la configuration.
 */
public final class CytaDorFabric implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        class_2378.method_10230(class_7923.field_41180, ModParticles.GLOW_ENCHANT_ID,
                ModParticles.GLOW_ENCHANT);
        class_2378.method_10230(class_7923.field_41180, ModParticles.GLOW_ENCHANT_HAND_ID,
                ModParticles.GLOW_ENCHANT_HAND);
        // Reading ALL makes sure OutlineKeybinds is initialised before CytaDor.initClient and the
        // config load run. The count is used only in the log line.
        final int keys = OutlineKeybinds.ALL.length;
        CytaDor.initClient();
        OutlineConfigStore.load();
        CytaDor.LOGGER.info("AS-Outline: {} keybinds installés (Fabric).", keys);
    }
}
