// Stand-in for Minecraft's ChunkSectionLayerGroup (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.chunk;

/** The groups in which the world's chunk sections are drawn, in drawing order. */
public enum ChunkSectionLayerGroup {
    OPAQUE,
    TRANSLUCENT,
    TRIPWIRE
}
