// Stand-in for net.minecraft.client.gui.Hud (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/** The in-game overlay, extracted once a frame after the world (the mod's GuiMixin hooks its head and tail). */
public class Hud {

    /** The stand-in HUD has nothing of its own to draw. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }
}
