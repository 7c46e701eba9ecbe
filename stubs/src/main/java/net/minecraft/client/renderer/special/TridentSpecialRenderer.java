// Stand-in for Minecraft's TridentSpecialRenderer (not served by any registry): the one special item model of the
// stand-in, so that items drawn by a special renderer go through the hooks the astoutline build puts on them.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** A trident: a shaft and three prongs, in model units, submitted as an entity model on the trident's texture. */
public class TridentSpecialRenderer implements SpecialModelRenderer<Void> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/trident.png");
    private final Model<Void> model = new Model<>(new ModelPart(List.of(
            new ModelPart.Cube(7.5F, -8, 7.5F, 8.5F, 16, 8.5F),
            new ModelPart.Cube(5.5F, 16, 7.5F, 10.5F, 17, 8.5F),
            new ModelPart.Cube(5.5F, 17, 7.5F, 6.5F, 20, 8.5F),
            new ModelPart.Cube(7.5F, 17, 7.5F, 8.5F, 21, 8.5F),
            new ModelPart.Cube(9.5F, 17, 7.5F, 10.5F, 20, 8.5F)), Map.of()));

    @Override
    public void submit(Void argument, PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay,
                       boolean hasFoil, int outlineColor) {
        collector.submitModel(model, argument, poseStack, RenderTypes.entityCutout(TEXTURE), light, overlay, -1, null,
                outlineColor, null);
    }

    /** The trident's look takes nothing from the stack. */
    @Override
    public Void extractArgument(ItemStack stack) {
        return null;
    }
}
