// Stand-in for Minecraft's BlockStateModelPart (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.block.dispatch;

/** A part of a block model, as submitted for drawing; the build only passes it through. */
public interface BlockStateModelPart {
}
