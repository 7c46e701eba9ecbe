// Stand-in for Minecraft's EntityRenderer (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Extracts a render state from an entity, then submits what it looks like from that state. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        Vec3 pos = entity.position();
        state.x = pos.x;
        state.y = pos.y;
        state.z = pos.z;
    }

    /** The base entity has nothing of its own to submit. */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
