// Stand-in for Minecraft's Camera (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Eye position and orientation of the frame; rotation() turns camera space into world space. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /** Places the camera at {@code eye}, looking along {@code look} (a world direction). */
    public void setup(Vec3 eye, Vec3 look) {
        // Minecraft's setup reads the eye and rotation from an entity; this one takes them as
        // arguments.
        this.position = eye;
        double len = Math.sqrt(look.x * look.x + look.y * look.y + look.z * look.z);
        if (len < 1.0E-9) return;
        // yaw about Y (0 = looking toward +Z), pitch about X (positive = looking down)
        float yaw = (float) Math.atan2(-look.x, look.z);
        float pitch = (float) Math.asin(-look.y / len);
        rotation.rotationYXZ((float) Math.PI - yaw, -pitch, 0.0F);
        rotation.transform(forwards.set(0.0F, 0.0F, -1.0F));
        rotation.transform(up.set(0.0F, 1.0F, 0.0F));
        rotation.transform(left.set(-1.0F, 0.0F, 0.0F));
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f forwardVector() {
        return forwards;
    }

    public Vector3f upVector() {
        return up;
    }

    public Vector3f leftVector() {
        return left;
    }
}
