// Stand-in for Minecraft's Model (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

/** A tree of boxes posed from a render state of type S. */
public class Model<S> {
    protected final ModelPart root;

    public Model(ModelPart root) {
        this.root = root;
    }

    public ModelPart root() {
        return root;
    }

    /** The root and every part below it. */
    public List<ModelPart> allParts() {
        return root.getAllParts();
    }

    /** Poses the parts from the state; the stand-in's parts have no animation. */
    public void setupAnim(S state) {
    }

    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        root.visit(poseStack, (pose, path, index, cube) -> cube.compile(pose, buffer, light, overlay, color));
    }
}
