// Stand-in for Minecraft's RenderLayer (not served by any registry): what a living entity renderer adds over its
// body (armour, held items...), for the astoutline build's stand-in renderers.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** One layer over a living entity's body: submits its own parts, at the entity's pose. */
public abstract class RenderLayer<S extends EntityRenderState, M extends Model<? super S>> {

    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state);
}
