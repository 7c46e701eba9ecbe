// Stand-in for Minecraft's ItemInHandRenderer (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Submits the first-person hands: each held item, low at its side of the view. The arms themselves are not drawn. */
public class ItemInHandRenderer {
    private final Minecraft minecraft;
    private final ItemStackRenderState itemState = new ItemStackRenderState();

    public ItemInHandRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void submitHandsWithItems(float partialTicks, PoseStack poseStack, SubmitNodeCollector collector,
                                     LocalPlayer player, int light) {
        Vec3 look = player.getLookAngle();
        float pitch = (float) Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, -look.y))));
        submitArmWithItem(player, partialTicks, pitch, InteractionHand.MAIN_HAND, 0.0F, player.getMainHandItem(),
                0.0F, poseStack, collector, light);
        submitArmWithItem(player, partialTicks, pitch, InteractionHand.OFF_HAND, 0.0F, player.getOffhandItem(),
                0.0F, poseStack, collector, light);
    }

    private void submitArmWithItem(AbstractClientPlayer player, float partialTicks, float pitch, InteractionHand hand,
                                   float swingProgress, ItemStack stack, float equipProgress, PoseStack poseStack,
                                   SubmitNodeCollector collector, int light) {
        if (stack.isEmpty()) return;
        HumanoidArm mainArm = player.getMainArm();
        boolean right = (hand == InteractionHand.MAIN_HAND) == (mainArm == HumanoidArm.RIGHT);
        ItemDisplayContext context = right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        poseStack.pushPose();
        try {
            // in front of the eye, below it, toward the hand's side; lowered while the item is equipped
            poseStack.translate(right ? 0.5F : -0.5F, -0.5F - equipProgress * 0.6F, -0.7F);
            minecraft.getItemModelResolver().updateForLiving(itemState, stack, context, player);
            itemState.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
        } finally {
            poseStack.popPose();
        }
    }
}
