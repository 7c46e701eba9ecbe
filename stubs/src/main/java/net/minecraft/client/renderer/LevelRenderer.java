// Stand-in for Minecraft's LevelRenderer (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

/**
 * Draws the world under the camera's view rotation: the chunk section groups (the stand-in world has no blocks,
 * so they draw nothing), then the entities of the level (the local player only when the camera is detached),
 * submitted at their place relative to the camera and dispatched as features. As NeoForge's patched renderer does,
 * each stage passed is posted as a {@link RenderLevelStageEvent} on the game bus.
 */
public class LevelRenderer {
    private static final int FULL_BRIGHT = 0xF000F0;   // packed light: the stand-in world is lit everywhere

    private final Minecraft minecraft;
    private final FeatureRenderDispatcher featureRenderDispatcher;
    private final SubmitNodeStorage submitNodeStorage;
    private final EntityRenderDispatcher entityRenderDispatcher;

    public LevelRenderer(Minecraft minecraft, FeatureRenderDispatcher featureRenderDispatcher,
                         SubmitNodeStorage submitNodeStorage) {
        this.minecraft = minecraft;
        this.featureRenderDispatcher = featureRenderDispatcher;
        this.submitNodeStorage = submitNodeStorage;
        this.entityRenderDispatcher = new EntityRenderDispatcher(minecraft.getItemModelResolver());
    }

    public void render(GraphicsResourceAllocator allocator, DeltaTracker deltaTracker, boolean renderBlockOutline,
                       CameraRenderState cameraState, Matrix4fc modelViewMatrix, GpuBufferSlice fogBuffer,
                       Vector4f fogColor, boolean shouldRenderSky) {
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.mul(modelViewMatrix);
        try {
            ChunkSectionsToRender sections = new ChunkSectionsToRender();
            GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            stage(new RenderLevelStageEvent.AfterSky());
            sections.renderGroup(ChunkSectionLayerGroup.OPAQUE, sampler);
            stage(new RenderLevelStageEvent.AfterOpaqueBlocks());
            submitEntities(deltaTracker.getGameTimeDeltaPartialTick(false), cameraState);
            featureRenderDispatcher.renderAllFeatures(submitNodeStorage);
            stage(new RenderLevelStageEvent.AfterOpaqueFeatures());
            sections.renderGroup(ChunkSectionLayerGroup.TRANSLUCENT, sampler);
            stage(new RenderLevelStageEvent.AfterTranslucentBlocks());
            sections.renderGroup(ChunkSectionLayerGroup.TRIPWIRE, sampler);
            stage(new RenderLevelStageEvent.AfterTranslucentFeatures());
            stage(new RenderLevelStageEvent.AfterTranslucentParticles());
            stage(new RenderLevelStageEvent.AfterWeather());
            stage(new RenderLevelStageEvent.AfterLevel());
        } finally {
            modelView.popMatrix();
        }
    }

    /** Submits every entity of the level, at its place relative to the camera. */
    private void submitEntities(float partialTick, CameraRenderState cameraState) {
        Vec3 camera = minecraft.gameRenderer.mainCamera().position();
        boolean detached = !minecraft.options.getCameraType().isFirstPerson();
        entityRenderDispatcher.prepare(cameraState);
        PoseStack poseStack = new PoseStack();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == minecraft.player && !detached) continue;
            Vec3 at = entity.position();
            entityRenderDispatcher.submit(entity, at.x - camera.x, at.y - camera.y, at.z - camera.z, partialTick,
                    poseStack, submitNodeStorage, FULL_BRIGHT);
        }
    }

    private static void stage(Event event) {
        NeoForge.EVENT_BUS.post(event);
    }
}
