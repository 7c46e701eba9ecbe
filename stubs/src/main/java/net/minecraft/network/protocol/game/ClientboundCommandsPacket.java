// Stand-in for net.minecraft.network.protocol.game.ClientboundCommandsPacket (host class not served by any
// registry), for the astoutline build: only the members the build calls. The server's command tree.
package net.minecraft.network.protocol.game;

import com.mojang.brigadier.tree.RootCommandNode;

import net.minecraft.client.multiplayer.ClientSuggestionProvider;

public record ClientboundCommandsPacket(RootCommandNode<ClientSuggestionProvider> root) {
}
