// Stand-in for Minecraft's LevelRenderer (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

/** Draws the world: here only the chunk section groups, in order, each of which draws nothing. */
public class LevelRenderer {

    public void render(GraphicsResourceAllocator allocator, DeltaTracker deltaTracker, boolean renderBlockOutline,
                       CameraRenderState cameraState, Matrix4fc projection, GpuBufferSlice fogBuffer,
                       Vector4f fogColor, boolean shouldRenderSky) {
        ChunkSectionsToRender sections = new ChunkSectionsToRender();
        for (ChunkSectionLayerGroup group : ChunkSectionLayerGroup.values()) {
            sections.renderGroup(group, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
        }
    }
}
