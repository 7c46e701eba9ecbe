// Stand-in for net.minecraft.sounds.SoundEvent (host class not served by any registry), for the astoutline build:
// only the members the build calls (the sound the mod's SoundEvents constants name).
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound, known by its id. */
public record SoundEvent(Identifier location) {
}
