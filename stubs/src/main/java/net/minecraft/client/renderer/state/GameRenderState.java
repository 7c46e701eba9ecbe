// Stand-in for Minecraft's GameRenderState (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.state;

/** What the game renderer extracts for a frame; here only the options part. */
public class GameRenderState {
    public final OptionsRenderState optionsRenderState = new OptionsRenderState();
}
