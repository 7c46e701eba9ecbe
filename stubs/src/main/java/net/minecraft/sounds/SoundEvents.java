// Stand-in for net.minecraft.sounds.SoundEvents (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.sounds;

public class SoundEvents {
}
