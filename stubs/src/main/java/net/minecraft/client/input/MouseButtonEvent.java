// Stand-in for net.minecraft.client.input.MouseButtonEvent (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.input;

/** A mouse button pressed, dragged or released at (x, y) in GUI coordinates; button 0 = left, 1 = right. */
public record MouseButtonEvent(double x, double y, int button) {
}
