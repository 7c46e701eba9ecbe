// Stand-in for net.minecraft.client.renderer.state.OptionsRenderState (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.state;

public class OptionsRenderState {
}
