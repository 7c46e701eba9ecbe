// Stand-in for Minecraft's ItemEntityRenderer (not served by any registry): draws the items lying in the world,
// through the item model calls the astoutline build hooks.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;

/** A dropped item: its model in the ground context, half size, just above the ground. */
public class ItemEntityRenderer extends EntityRenderer<ItemEntity, ItemEntityRenderer.State> {
    private final ItemModelResolver itemModelResolver;

    public ItemEntityRenderer(ItemModelResolver itemModelResolver) {
        this.itemModelResolver = itemModelResolver;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ItemEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        itemModelResolver.updateForNonLiving(state.item, entity.getItem(), ItemDisplayContext.GROUND, entity);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.25F, 0.0F);
        poseStack.scale(0.5F, 0.5F, 0.5F);
        state.item.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    /** The item as its model sees it this frame. */
    public static class State extends EntityRenderState {
        public final ItemStackRenderState item = new ItemStackRenderState();
    }
}
