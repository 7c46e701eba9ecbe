// Stand-in for net.minecraft.client.renderer.Projection (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

/** A projection matrix built from camera settings (OpenGL clip space, depth in [-1, 1]). */
public class Projection {
    private final Matrix4f matrix = new Matrix4f();

    /** Perspective with vertical field of view {@code fovDegrees} and the aspect ratio of width x height. */
    public void setupPerspective(float near, float far, float fovDegrees, int width, int height) {
        matrix.setPerspective((float) Math.toRadians(fovDegrees), (float) width / (float) height, near, far);
    }

    /** Copies the matrix into {@code out} and returns it. */
    public Matrix4f getMatrix(Matrix4f out) {
        return out.set(matrix);
    }
}
