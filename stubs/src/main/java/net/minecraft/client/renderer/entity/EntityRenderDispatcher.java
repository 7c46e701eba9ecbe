// Stand-in for Minecraft's EntityRenderDispatcher (not served by any registry): finds each entity's renderer, as
// the astoutline build's mixin asks, for the world the input makes (dropped items, frames, players).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer of each entity type; renders an entity by extracting its state and submitting it. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private CameraRenderState camera;

    public EntityRenderDispatcher(ItemModelResolver itemModelResolver) {
        renderers.put(EntityType.ITEM, new ItemEntityRenderer(itemModelResolver));
        renderers.put(EntityType.ITEM_FRAME, new ItemFrameRenderer(itemModelResolver));
        renderers.put(EntityType.PLAYER, new AvatarRenderer(itemModelResolver));
    }

    /** The camera of the frame the next entities are drawn in. */
    public void prepare(CameraRenderState camera) {
        this.camera = camera;
    }

    /** The renderer of the entity's type, or null when there is none. */
    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<? super E, ?> getRenderer(E entity) {
        return (EntityRenderer<? super E, ?>) renderers.get(entity.getType());
    }

    /** Extracts the entity's state for this frame and submits it {@code (x, y, z)} away from the camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends Entity> void submit(E entity, double x, double y, double z, float partialTick,
                                          PoseStack poseStack, SubmitNodeCollector collector, int packedLight) {
        EntityRenderer renderer = getRenderer(entity);
        if (renderer == null) return;
        EntityRenderState state = renderer.createRenderState(entity, partialTick);
        state.lightCoords = packedLight;
        poseStack.pushPose();
        poseStack.translate((float) x, (float) y, (float) z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }
}
