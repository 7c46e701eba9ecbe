// Stand-in for net.minecraft.client.multiplayer.chat.ChatListener (host class not served by any registry), for the
// astoutline build: only the members the build calls. Shows the messages the client receives: printed as
// "[chat] ..." (or "[overlay] ..." for the action-bar line), as the player reads them: the colour and format codes
// ("§x"), which the game draws rather than shows, are left out.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;

public class ChatListener {

    public void handleSystemMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[overlay] " : "[chat] ") + message.getString().replaceAll("§.", ""));
    }
}
