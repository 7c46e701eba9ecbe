// Stand-in for Minecraft's CameraRenderState (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.state.level;

import org.joml.Matrix4f;

/** The camera values of one frame, filled by the game renderer. */
public class CameraRenderState {
    public float hudFov;
    public float depthFar;
    public Matrix4f projectionMatrix = new Matrix4f();
}
