// Stand-in for net.minecraft.client.gui.screens.ConfirmScreen (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.gui.screens;

public class ConfirmScreen {
}
