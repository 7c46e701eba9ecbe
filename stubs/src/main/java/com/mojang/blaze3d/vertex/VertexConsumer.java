// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Receives vertices element by element; each call applies to the vertex last added. */
public interface VertexConsumer {

    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    /** Packed ARGB colour. */
    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
    }

    /** Packed overlay coordinates (u in the low 16 bits, v in the high 16 bits). */
    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >>> 16 & 0xFFFF);
    }

    /** Packed light coordinates (block in the low 16 bits, sky in the high 16 bits). */
    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >>> 16 & 0xFFFF);
    }

    /** The position transformed by the pose matrix. */
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x(), p.y(), p.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    /** A whole vertex at once: position, ARGB colour, uv, overlay, light and normal. */
    default void addVertex(float x, float y, float z, int argb, float u, float v, int packedOverlay, int packedLight,
                           float nx, float ny, float nz) {
        addVertex(x, y, z);
        setColor(argb);
        setUv(u, v);
        setOverlay(packedOverlay);
        setLight(packedLight);
        setNormal(nx, ny, nz);
    }
}
