package com.cytador.neoforge;

import com.cytador.client.ui.OutlineKeybinds;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * Pont NeoForge : enregistre les bindings via l'event
 * {@link RegisterKeyMappingsEvent}.
 *
 * <p>Les bindings sont placés dans le contexte {@code IN_GAME} : ils ne
 * s'activent qu'en jeu.
 */
@EventBusSubscriber(modid = "astoutline", value = Dist.CLIENT)
public final class OutlineKeybindsNeoForge {

    private OutlineKeybindsNeoForge() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The conflict context is set before registration, so each mapping is added already scoped
        // to IN_GAME and is not flagged against keys used only in GUIs.
        OutlineKeybinds.OPEN_CONFIG.setKeyConflictContext(KeyConflictContext.IN_GAME);
        OutlineKeybinds.TOGGLE_OUTLINE.setKeyConflictContext(KeyConflictContext.IN_GAME);
        event.register(OutlineKeybinds.OPEN_CONFIG);
        event.register(OutlineKeybinds.TOGGLE_OUTLINE);
    }
}
