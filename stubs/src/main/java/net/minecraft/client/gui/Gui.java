// Stand-in for net.minecraft.client.gui.Gui (host class not served by any registry), for the astoutline build:
// only the members the build calls. The in-game interface: the open screen and the chat.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.chat.ChatListener;

public class Gui {

    private final ChatListener chatListener = new ChatListener();
    private Screen screen;

    /** The open screen, or null in game. */
    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public ChatListener chatListener() {
        return chatListener;
    }
}
