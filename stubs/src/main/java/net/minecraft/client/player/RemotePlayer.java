// Stand-in for net.minecraft.client.player.RemotePlayer (host class not served by any registry), for the astoutline
// build's stand-in world: another player, as the server's packets put it in the client's world.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {

    public RemotePlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }
}
