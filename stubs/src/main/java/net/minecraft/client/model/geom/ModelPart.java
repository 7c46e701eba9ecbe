// Stand-in for Minecraft's ModelPart (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Boxes and named children; the stand-in's parts carry no transform of their own. */
public final class ModelPart {
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** This part and every part below it. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> out = new ArrayList<>();
        out.add(this);
        for (ModelPart child : children.values()) out.addAll(child.getAllParts());
        return out;
    }

    /** Calls the visitor for every cube of this part and its children, with the current pose. */
    public void visit(PoseStack poseStack, Visitor visitor) {
        visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        for (int i = 0; i < cubes.size(); i++) visitor.visit(poseStack.last(), path, i, cubes.get(i));
        for (Map.Entry<String, ModelPart> e : children.entrySet()) {
            e.getValue().visit(poseStack, visitor, path.isEmpty() ? e.getKey() : path + "/" + e.getKey());
        }
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** An axis-aligned box in model units (1/16 block). */
    public static final class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }

        /** Writes the six faces of the box, scaled to blocks, into the buffer. */
        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
            float x0 = minX / 16.0F, y0 = minY / 16.0F, z0 = minZ / 16.0F;
            float x1 = maxX / 16.0F, y1 = maxY / 16.0F, z1 = maxZ / 16.0F;
            face(pose, buffer, light, overlay, color, 0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
            face(pose, buffer, light, overlay, color, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
            face(pose, buffer, light, overlay, color, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
            face(pose, buffer, light, overlay, color, 1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
            face(pose, buffer, light, overlay, color, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
            face(pose, buffer, light, overlay, color, 0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
        }

        private static void face(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color,
                                 float nx, float ny, float nz, float... xyz) {
            Vector3f n = new Matrix3f(pose.normal()).transform(new Vector3f(nx, ny, nz)).normalize();
            Matrix4f m = pose.pose();
            float[] us = {0.0F, 1.0F, 1.0F, 0.0F};
            float[] vs = {1.0F, 1.0F, 0.0F, 0.0F};
            for (int i = 0; i < 4; i++) {
                Vector3f p = m.transformPosition(new Vector3f(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]));
                buffer.addVertex(p.x, p.y, p.z).setColor(color).setUv(us[i], vs[i])
                        .setOverlay(overlay).setLight(light).setNormal(n.x, n.y, n.z);
            }
        }
    }
}
