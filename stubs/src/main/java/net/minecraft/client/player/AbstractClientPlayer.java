// Stand-in for net.minecraft.client.player.AbstractClientPlayer (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
