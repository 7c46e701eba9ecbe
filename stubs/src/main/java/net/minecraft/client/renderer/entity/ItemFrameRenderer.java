// Stand-in for Minecraft's ItemFrameRenderer (not served by any registry): draws the items shown in frames,
// through the item model calls the astoutline build hooks.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Quaternionf;

/** A frame's item: its model in the fixed context, half size, flat against the frame, facing out of the wall. */
public class ItemFrameRenderer extends EntityRenderer<ItemFrame, ItemFrameRenderer.State> {
    private final ItemModelResolver itemModelResolver;

    public ItemFrameRenderer(ItemModelResolver itemModelResolver) {
        this.itemModelResolver = itemModelResolver;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ItemFrame frame, State state, float partialTick) {
        super.extractRenderState(frame, state, partialTick);
        state.direction = frame.getDirection();
        itemModelResolver.updateForNonLiving(state.item, frame.getItem(), ItemDisplayContext.FIXED, frame);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // the item's front (+z) turned to the frame's facing
        float yaw = switch (state.direction) {
            case SOUTH -> 0.0F;
            case WEST -> -90.0F;
            case EAST -> 90.0F;
            default -> 180.0F;
        };
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(yaw)));
        poseStack.scale(0.5F, 0.5F, 0.5F);
        state.item.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    /** The frame's facing and its item as the model sees it this frame. */
    public static class State extends EntityRenderState {
        public Direction direction = Direction.NORTH;
        public final ItemStackRenderState item = new ItemStackRenderState();
    }
}
