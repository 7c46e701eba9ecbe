// Stand-in for net.minecraft.client.player.LocalPlayer (host class not served by any registry), for the astoutline
// build: only the members the build calls. The player at this keyboard: its connection, and its chat.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {

    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile gameProfile, ClientPacketListener connection) {
        super(level, gameProfile);
        this.connection = connection;
    }

    /** A system message goes to the local chat. */
    @Override
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.chatListener().handleSystemMessage(message, false);
    }
}
