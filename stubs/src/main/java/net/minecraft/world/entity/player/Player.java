// Stand-in for net.minecraft.world.entity.player.Player (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.world.entity.player;

public class Player {
}
