package com.cytador.neoforge;

import com.cytador.client.ui.OutlineCommand;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Pont NeoForge côté client : branche les commandes partagées de
 * {@link OutlineCommand} à l'événement {@link RegisterClientCommandsEvent} ;
 * ce pont ne fait que déléguer.
 */
@EventBusSubscriber(modid = "astoutline", value = Dist.CLIENT)
public final class OutlineCommandNeoForge {

    private OutlineCommandNeoForge() {
    }

    /**
     * Client-only commands: they are added to the client dispatcher, with the event's build
     * context passed through unchanged.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        OutlineCommand.register(event.getDispatcher(), event.getBuildContext());
    }
}
