// Stand-in for Minecraft's OptionsRenderState (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.state;

/** Option values the renderer reads each frame; the glint ones are written by the mod. */
public class OptionsRenderState {
    public double glintStrength = 1.0;
    public double glintSpeed = 1.0;
}
