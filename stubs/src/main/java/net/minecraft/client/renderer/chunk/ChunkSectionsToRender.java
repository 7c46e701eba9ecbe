// Stand-in for Minecraft's ChunkSectionsToRender (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.textures.GpuSampler;

/** The chunk sections visible this frame; the stand-in world has no block meshes, so nothing is drawn. */
public class ChunkSectionsToRender {

    public void renderGroup(ChunkSectionLayerGroup group, GpuSampler sampler) {
    }
}
