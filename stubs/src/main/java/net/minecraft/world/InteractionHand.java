// Stand-in for net.minecraft.world.InteractionHand (host class not served by any registry), for the astoutline build:
// only the members the build calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
