// Stand-in for net.minecraft.client.gui.components.Tooltip (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.gui.components;

public class Tooltip {
}
