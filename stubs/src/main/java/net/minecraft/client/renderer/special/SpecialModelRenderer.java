// Stand-in for Minecraft's SpecialModelRenderer (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

/** Draws an item whose look is not a baked model (shields, tridents...), from an argument taken off the stack. */
public interface SpecialModelRenderer<T> {

    void submit(T argument, PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay,
                boolean hasFoil, int outlineColor);

    T extractArgument(ItemStack stack);
}
