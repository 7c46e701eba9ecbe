// Stand-in for net.minecraft.client.multiplayer.ClientLevel (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
