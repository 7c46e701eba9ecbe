// Stand-in for net.minecraft.client.input.KeyEvent (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.input;

/** A key pressed; {@code key} is an {@link com.mojang.blaze3d.platform.InputConstants} key code. */
public record KeyEvent(int key) {
}
