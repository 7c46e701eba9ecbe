/*
 * A functional type for drawing an item again. Its static submit resolves the item model for the
 * stack and context afresh, with the current level, no entity and seed 0, and submits it to the
 * collector with the given light and overlay. Any failure is swallowed, so the item is simply not
 * drawn.
 */
package com.cytador.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemReplay {
    void render(
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack pose,
            SubmitNodeCollector collector,
            int light,
            int overlay
    );

    static void submit(
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack pose,
            SubmitNodeCollector collector,
            int light,
            int overlay
    ) {
        try {
            Minecraft mc = Minecraft.getInstance();
            ItemStackRenderState state = new ItemStackRenderState();
            mc.getItemModelResolver().updateForTopItem(
                    state, stack, context, mc.level, null, 0
            );
            state.submit(pose, collector, light, overlay, -1);
        } catch (Throwable t) {
        }
    }
}
