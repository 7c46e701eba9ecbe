package com.cytador.neoforge;

import com.cytador.client.ui.OutlineCommand;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Registers the client command on NeoForge with the shared OutlineCommand builder.
 * RegisterClientCommandsEvent fires on the game event bus, not the mod bus.
 */
@EventBusSubscriber(modid = "astoutline", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class OutlineCommandNeoForge {
    private OutlineCommandNeoForge() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        // The event supplies both the dispatcher and the registry build context that the shared
        // builder takes.
        OutlineCommand.register(event.getDispatcher(), event.getBuildContext());
    }
}
