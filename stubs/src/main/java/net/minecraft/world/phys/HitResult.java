// Stand-in for net.minecraft.world.phys.HitResult (host class not served by any registry), for the astoutline build:
// only the members the build calls. Where a ray stopped, and whether it hit anything.
package net.minecraft.world.phys;

public abstract class HitResult {

    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    public enum Type {
        MISS,
        BLOCK
    }
}
