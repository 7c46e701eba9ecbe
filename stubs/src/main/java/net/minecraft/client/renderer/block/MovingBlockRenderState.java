// Stand-in for Minecraft's MovingBlockRenderState (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.block;

/** A block being moved by a piston, as submitted for drawing; the build only passes it through. */
public class MovingBlockRenderState {
}
