// Stand-in for net.minecraft.network.protocol.game.ClientboundDamageEventPacket (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.network.protocol.game;

public class ClientboundDamageEventPacket {
}
