// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
