// Stand-in for Minecraft's LivingEntityRenderer (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

/**
 * A living entity: its body model, then its layers (armour, held items...), each submitted in turn; the mod
 * empties and restores the layer list to draw the body alone.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends EntityRenderState, M extends Model<? super S>>
        extends EntityRenderer<T, S> {
    protected final M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    /** The render type of the body; null when the entity has no visible body. */
    protected abstract RenderType getRenderType(S state);

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        RenderType type = getRenderType(state);
        if (type != null) {
            collector.submitModel(model, state, poseStack, type, state.lightCoords, OverlayTexture.NO_OVERLAY, -1, null,
                    0, null);
        }
        for (RenderLayer<S, M> layer : layers) layer.submit(poseStack, collector, state.lightCoords, state);
        super.submit(state, poseStack, collector, camera);
    }
}
