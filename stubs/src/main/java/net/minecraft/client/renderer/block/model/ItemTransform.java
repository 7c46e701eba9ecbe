// Stand-in for Minecraft's ItemTransform (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A display transform: translation (blocks), rotation (degrees, X then Y then Z) and scale,
 * applied in that order; for the left hand it is mirrored across the X axis.
 */
public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
    public static final ItemTransform NO_TRANSFORM =
            new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));

    public void apply(boolean leftHand, PoseStack poseStack) {
        if (this == NO_TRANSFORM) return;
        PoseStack.Pose pose = poseStack.last();
        float sign = leftHand ? -1.0F : 1.0F;
        float deg = (float) (Math.PI / 180.0);
        Quaternionf q = new Quaternionf().rotationXYZ(rotation.x() * deg,
                rotation.y() * deg * sign, rotation.z() * deg * sign);
        pose.pose().translate(translation.x() * sign, translation.y(), translation.z())
                .rotate(q)
                .scale(scale.x(), scale.y(), scale.z());
        // normals: same rotation, inverse scale (kept as is when a scale is zero)
        pose.normal().rotate(q);
        // Minecraft's PoseStack.scale renormalises the normal matrix after this inverse scale; the
        // stub leaves it unnormalised.
        if (scale.x() != 0.0F && scale.y() != 0.0F && scale.z() != 0.0F) {
            pose.normal().scale(1.0F / scale.x(), 1.0F / scale.y(), 1.0F / scale.z());
        }
    }
}
