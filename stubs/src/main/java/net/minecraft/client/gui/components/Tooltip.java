// Stand-in for net.minecraft.client.gui.components.Tooltip (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text a widget shows when hovered. */
public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public Component getMessage() {
        return message;
    }
}
