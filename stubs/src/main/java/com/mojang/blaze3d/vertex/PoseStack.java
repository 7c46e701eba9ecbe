// Stand-in for com.mojang.blaze3d.vertex.PoseStack (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of poses (position matrix + normal matrix); the top one is {@link #last()}. */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public Pose last() {
        return stack.getLast();
    }

    public void pushPose() {
        Pose top = last();
        stack.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        if (stack.size() <= 1) throw new IllegalStateException("pose stack underflow");
        stack.removeLast();
    }

    /** True when only the base pose is left. */
    public boolean isEmpty() {
        return stack.size() == 1;
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose top = last();
        top.pose.scale(x, y, z);
        // the normal matrix is the inverse transpose: the inverse scale
        if (x != 0.0F && y != 0.0F && z != 0.0F) {
            top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void mulPose(Quaternionf rotation) {
        Pose top = last();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /** One entry of the stack. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }
    }
}
