/*
 * Runs after each client tick to drain queued key presses: open-config presses open the config
 * screen only while no screen is shown, and each toggle press flips OutlineConfig.enabled, saves
 * it, and reports the new state in chat when a player exists.
 */
package com.cytador.client.ui;

import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class OutlineKeyHandler {

    private OutlineKeyHandler() {}

    public static void onClientTickPost() {
        Minecraft mc = Minecraft.getInstance();

        if (mc.gui.screen() == null) {
            while (OutlineKeybinds.OPEN_CONFIG.consumeClick()) {
                mc.setScreenAndShow(new OutlineConfigScreen());
            }
        }

        // Each queued press toggles once, so two presses within one tick cancel out.
        while (OutlineKeybinds.TOGGLE_OUTLINE.consumeClick()) {
            OutlineConfig.enabled = !OutlineConfig.enabled;
            OutlineConfigStore.save();
            if (mc.player != null) {
                mc.gui.chatListener().handleSystemMessage(
                        Component.literal("§dAS-Outline§r " + (OutlineConfig.enabled ? "§aON" : "§coff")),
                        false);
            }
        }
    }
}
