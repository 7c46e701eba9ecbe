// Stand-in for Minecraft's CommandSource (not served by any registry), for the astoutline build: where a command's
// messages go. NULL drops them.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    CommandSource NULL = message -> { };

    void sendSystemMessage(Component message);
}
