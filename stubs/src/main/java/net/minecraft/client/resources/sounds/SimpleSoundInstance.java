// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** One sound to play: which, and at what pitch. */
public final class SimpleSoundInstance {
    private final SoundEvent sound;
    private final float pitch;

    private SimpleSoundInstance(SoundEvent sound, float pitch) {
        this.sound = sound;
        this.pitch = pitch;
    }

    /** A sound of the interface (not placed in the world). */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        // Drops the volume that the game's forUI sets.
        return new SimpleSoundInstance(sound, pitch);
    }

    public SoundEvent getSound() {
        return sound;
    }

    public float getPitch() {
        return pitch;
    }
}
