// Stand-in for Minecraft's QuadParticleRenderState (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.state.level;

/** The quad particles extracted for a frame; the stand-in renderer draws none of them. */
public class QuadParticleRenderState {
}
