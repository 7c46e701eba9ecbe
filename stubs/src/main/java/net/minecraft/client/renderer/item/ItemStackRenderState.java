// Stand-in for Minecraft's ItemStackRenderState (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;

/** How an item stack looks in one display context: a list of layers, filled by the ItemModelResolver. */
public class ItemStackRenderState {
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private int activeLayerCount;
    private LayerRenderState[] layers = {new LayerRenderState()};

    /** Empties the state before it is filled again. */
    public void clear() {
        displayContext = ItemDisplayContext.NONE;
        for (int i = 0; i < activeLayerCount; i++) layers[i].clear();
        activeLayerCount = 0;
    }

    public LayerRenderState newLayer() {
        if (activeLayerCount == layers.length) {
            layers = Arrays.copyOf(layers, layers.length * 2);
            for (int i = activeLayerCount; i < layers.length; i++) layers[i] = new LayerRenderState();
        }
        return layers[activeLayerCount++];
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        for (int i = 0; i < activeLayerCount; i++) {
            layers[i].submit(poseStack, collector, light, overlay, outlineColor);
        }
    }

    public enum FoilType {
        NONE,
        STANDARD,
        SPECIAL
    }

    /** One layer: baked quads, or a special renderer with its argument. */
    public class LayerRenderState {
        private final List<BakedQuad> quads = new ArrayList<>();
        private SpecialModelRenderer<Object> specialRenderer;
        private Object argumentForSpecialRendering;
        private FoilType foilType = FoilType.NONE;
        private final int[] tintLayers = new int[0];

        public void clear() {
            quads.clear();
            specialRenderer = null;
            argumentForSpecialRendering = null;
            foilType = FoilType.NONE;
        }

        /** The layer's quad list, for the model to fill (and for readers after it). */
        public List<BakedQuad> prepareQuadList() {
            return quads;
        }

        @SuppressWarnings("unchecked")
        public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, T argument) {
            this.specialRenderer = (SpecialModelRenderer<Object>) renderer;
            this.argumentForSpecialRendering = argument;
        }

        public void setFoilType(FoilType foilType) {
            this.foilType = foilType;
        }

        /** The stand-in's models have no display transform of their own. */
        private void applyTransform(PoseStack.Pose pose) {
            // models span the unit cube: centre them on the pose
            pose.pose().translate(-0.5F, -0.5F, -0.5F);
        }

        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay,
                           int outlineColor) {
            poseStack.pushPose();
            try {
                applyTransform(poseStack.last());
                if (specialRenderer != null) {
                    specialRenderer.submit(argumentForSpecialRendering, poseStack, collector, light, overlay,
                            foilType != FoilType.NONE, outlineColor);
                } else {
                    collector.submitItem(poseStack, displayContext, light, overlay, outlineColor, tintLayers,
                            quads, foilType);
                }
            } finally {
                poseStack.popPose();
            }
        }
    }
}
