// Stand-in for Minecraft's AvatarRenderer (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/**
 * Renders players (the local one included): a body of boxes turned to the body's yaw, and a layer with the
 * items in its hands.
 */
public class AvatarRenderer
        extends LivingEntityRenderer<AbstractClientPlayer, AvatarRenderer.State, Model<EntityRenderState>> {
    private static final Identifier SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    private final ItemModelResolver itemModelResolver;

    public AvatarRenderer(ItemModelResolver itemModelResolver) {
        super(new Model<>(body()));
        this.itemModelResolver = itemModelResolver;
        layers.add(new ItemInHandLayer());
    }

    /** Head, body, arms and legs, in model units (1/16 block) from the feet, facing +z; the right side is -x. */
    private static ModelPart body() {
        return new ModelPart(List.of(
                new ModelPart.Cube(-4, 24, -4, 4, 32, 4),
                new ModelPart.Cube(-4, 12, -2, 4, 24, 2),
                new ModelPart.Cube(-8, 12, -2, -4, 24, 2),
                new ModelPart.Cube(4, 12, -2, 8, 24, 2),
                new ModelPart.Cube(-4, 0, -2, 0, 12, 2),
                new ModelPart.Cube(0, 0, -2, 4, 12, 2)), Map.of());
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /** The body's yaw, and the items in the right and left hands as the item models see them. */
    @Override
    public void extractRenderState(AbstractClientPlayer player, State state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        state.bodyRot = player.yBodyRotO + (player.yBodyRot - player.yBodyRotO) * partialTick;
        boolean rightMain = player.getMainArm() == HumanoidArm.RIGHT;
        ItemStack right = rightMain ? player.getMainHandItem() : player.getOffhandItem();
        ItemStack left = rightMain ? player.getOffhandItem() : player.getMainHandItem();
        itemModelResolver.updateForLiving(state.rightHandItem, right, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, player);
        itemModelResolver.updateForLiving(state.leftHandItem, left, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, player);
    }

    @Override
    protected RenderType getRenderType(State state) {
        return RenderTypes.entityCutout(SKIN);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(-state.bodyRot)));
        super.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }

    /** What a player looks like this frame. */
    public static class State extends EntityRenderState {
        public float bodyRot;
        public final ItemStackRenderState rightHandItem = new ItemStackRenderState();
        public final ItemStackRenderState leftHandItem = new ItemStackRenderState();
    }

    /** The held items, at the end of each arm, half size, pointing forward. */
    private static final class ItemInHandLayer extends RenderLayer<State, Model<EntityRenderState>> {
        @Override
        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, State state) {
            hand(poseStack, collector, light, state.rightHandItem, -6.0F);
            hand(poseStack, collector, light, state.leftHandItem, 6.0F);
        }

        private static void hand(PoseStack poseStack, SubmitNodeCollector collector, int light,
                                 ItemStackRenderState item, float x) {
            poseStack.pushPose();
            poseStack.translate(x / 16.0F, 12.0F / 16.0F, 4.0F / 16.0F);
            poseStack.scale(0.5F, 0.5F, 0.5F);
            item.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }
}
