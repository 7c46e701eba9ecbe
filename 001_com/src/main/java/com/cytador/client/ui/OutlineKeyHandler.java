package com.cytador.client.ui;

import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Polled at end of each client tick. Handles:
 *  - open config key → open the config screen
 *  - toggle key → toggle outline on/off
 */
public final class OutlineKeyHandler {

    private OutlineKeyHandler() {}

    /**
     * Runs once per client tick. The while loops drain every click queued since the previous tick.
     */
    public static void onClientTickPost() {
        Minecraft mc = Minecraft.getInstance();

        // Open GUI keybind — only when no other screen is open
        if (mc.screen == null) {
            while (OutlineKeybinds.OPEN_CONFIG.consumeClick()) {
                mc.setScreen(new OutlineConfigScreen());
            }
        }

        // Toggle keybind — fires regardless
        while (OutlineKeybinds.TOGGLE_OUTLINE.consumeClick()) {
            // Each queued press flips the state and saves, so two presses within one tick cancel
            // out.
            OutlineConfig.enabled = !OutlineConfig.enabled;
            OutlineConfigStore.save();
            if (mc.player != null) {
                // Passing true shows the text in the action bar instead of the chat.
                mc.player.displayClientMessage(
                        Component.literal("§dAS-Outline§r " + (OutlineConfig.enabled ? "§aON" : "§coff")),
                        true);
            }
        }
    }
}
