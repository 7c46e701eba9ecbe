package com.cytador.client.ui;

import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Réagit aux bindings de {@link OutlineKeybinds} en fin de tick client : le menu de config
 * ne s'ouvre que si aucun écran n'est ouvert ; la bascule du contour est persistée et
 * annoncée dans la barre d'action.
 */
public final class OutlineKeyHandler {
    private OutlineKeyHandler() {}

    /** Appelé à la fin de chaque tick client. */
    public static void onClientTickPost() {
        // Runs at the end of every client tick.
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 == null) {
            // Opens only when no screen is shown. The loop drains every queued press of the
            // binding.
            while (OutlineKeybinds.OPEN_CONFIG.method_1436()) {
                mc.method_1507(new OutlineConfigScreen());
            }
        }
        // Each queued press flips the state once, so two presses in one tick cancel out. Each flip
        // is saved.
        while (OutlineKeybinds.TOGGLE_OUTLINE.method_1436()) {
            OutlineConfig.enabled = !OutlineConfig.enabled;
            OutlineConfigStore.save(); // persiste le nouvel état
            // With no player, for example outside a world, the state still flips and is saved but
            // nothing is shown; true sends the text to the action bar.
            if (mc.field_1724 != null)
                mc.field_1724.method_7353(class_2561.method_43470(
                    "§dAS-Outline§r " + (OutlineConfig.enabled ? "§aON" : "§coff")), true);
        }
    }
}
