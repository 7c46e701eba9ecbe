// Stand-in for Minecraft's SubmitNodeCollector (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** The frame's collector: submits at the default order, or at another order through {@link #order}. */
public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {

    OrderedSubmitNodeCollector order(int order);

    /** Writes geometry of its own into the buffer it is handed when the feature is drawn. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
