// Stand-in for net.minecraft.sounds.SoundEvents (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK = of("ui.button.click");
    public static final SoundEvent ARROW_HIT_PLAYER = of("entity.arrow.hit_player");

    private SoundEvents() {}

    private static SoundEvent of(String path) {
        return new SoundEvent(Identifier.withDefaultNamespace(path));
    }
}
