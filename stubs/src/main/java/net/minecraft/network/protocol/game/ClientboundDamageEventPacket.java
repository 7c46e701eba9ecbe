// Stand-in for net.minecraft.network.protocol.game.ClientboundDamageEventPacket (host class not served by any
// registry), for the astoutline build: only the members the build calls. The server says an entity took damage:
// the victim, the entity that caused it and the one that dealt it directly (-1 when none).
package net.minecraft.network.protocol.game;

/**
 * Lacks the game's damage type and position.
 */
public record ClientboundDamageEventPacket(int entityId, int sourceCauseId, int sourceDirectId) {
}
