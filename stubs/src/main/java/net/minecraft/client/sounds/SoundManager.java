// Stand-in for net.minecraft.client.sounds.SoundManager (host class not served by any registry), for the astoutline
// build: only the members the build calls. Plays sounds: the stand-in has no audio, so nothing is heard; each sound
// played is printed as "[sound] <id> pitch <p>".
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {

    public void play(SimpleSoundInstance sound) {
        System.out.println("[sound] " + sound.getSound().location() + " pitch " + sound.getPitch());
    }
}
