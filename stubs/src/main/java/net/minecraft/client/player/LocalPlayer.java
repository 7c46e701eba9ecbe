// Stand-in for net.minecraft.client.player.LocalPlayer (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.player;

public class LocalPlayer {
}
