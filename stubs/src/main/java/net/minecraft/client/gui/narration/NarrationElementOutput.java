// Stand-in for net.minecraft.client.gui.narration.NarrationElementOutput (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Receives what a widget says to the narrator. */
public interface NarrationElementOutput {
    void add(Component text);
}
