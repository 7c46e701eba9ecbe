/*
 * Polls the mod's two key mappings after each client tick. The open-config key opens
 * OutlineConfigScreen only while no other screen is shown. The toggle key flips
 * OutlineConfig.enabled, saves at once, and shows ON or off above the hotbar.
 */
package com.cytador.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "astoutline", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class OutlineKeyHandler {

    private OutlineKeyHandler() {}

    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen == null) {
            while (OutlineKeybinds.OPEN_CONFIG.consumeClick()) {
                mc.setScreen(new OutlineConfigScreen());
            }
        }
        // Each queued press flips the flag once, so two presses within one tick leave it
        // unchanged.
        while (OutlineKeybinds.TOGGLE_OUTLINE.consumeClick()) {
            OutlineConfig.enabled = !OutlineConfig.enabled;
            OutlineConfigStore.save();
            if (mc.player != null) {
                mc.player.displayClientMessage(
                    Component.literal("§dAS-Outline§r " + (OutlineConfig.enabled ? "§aON" : "§coff")),
                    true
                );
            }
        }
    }
}
