// Stand-in for net.minecraft.client.sounds.SoundManager (host class not served by any registry), for the astoutline
// build: only the members the build calls. Plays sounds: the stand-in has no audio, so nothing is heard.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {

    public void play(SimpleSoundInstance sound) {
    }
}
