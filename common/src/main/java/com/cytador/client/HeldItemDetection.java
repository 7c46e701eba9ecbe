/*
 * Decides whether a stack being rendered belongs to the local player's hand view, and only ever
 * returns true while the camera is in first person and a player exists. A stack matches if it is
 * the very instance held in either hand or a hand pass is running. For hand display contexts it
 * also matches when no render entity is recorded, or when the entity is the local player and the
 * stack equals a held one by item and components.
 */
package com.cytador.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class HeldItemDetection {
    private HeldItemDetection() {}

    public static boolean heldLocalFirstPerson(
            ItemStack stack,
            ItemDisplayContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || stack == null) {
            return false;
        }
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            return false;
        }
        boolean rbHandCtx = ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        Entity rbEnt = CurrentRenderEntity.get();
        // Since a null entity is already accepted above, the component comparison in effect covers
        // the local player and catches copies that are not the held instance.
        boolean rbSurNous = rbEnt == null || rbEnt == mc.player;
        return stack == mc.player.getMainHandItem()
                || stack == mc.player.getOffhandItem()
                || HandRenderPass.active
                || (rbHandCtx && rbEnt == null)
                || (rbHandCtx && rbSurNous
                    && (ItemStack.isSameItemSameComponents(stack, mc.player.getMainHandItem())
                        || ItemStack.isSameItemSameComponents(stack, mc.player.getOffhandItem())));
    }
}
