// Stand-in for net.minecraft.world.entity.Entity (host class not served by any registry), for the astoutline build:
// only the members the build calls. An entity keeps its id, its level, its position and its rotation.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() { return id; }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public Vec3 position() { return position; }

    public void setPos(double x, double y, double z) { this.position = new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }

    public float getBbHeight() { return type.getHeight(); }

    /** Yaw in degrees (0 = looking toward +z). */
    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    /** Pitch in degrees (positive = looking down). */
    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    /** (pitch, yaw). */
    public Vec2 getRotationVector() { return new Vec2(xRot, yRot); }

    /** The unit vector the entity looks along, from its pitch and yaw. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }

    public float distanceTo(Entity other) { return (float) position.distanceTo(other.position); }

    /** An entity has no chat of its own: the message goes nowhere (the local player overrides this). */
    public void sendSystemMessage(Component message) {}
}
