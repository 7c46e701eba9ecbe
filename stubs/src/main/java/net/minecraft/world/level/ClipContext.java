// Stand-in for net.minecraft.world.level.ClipContext (host class not served by any registry), for the astoutline
// build: only the members the build calls. A ray from one point to another, and what it may stop on.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {

    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getTo() { return to; }

    /** Which shape of a block stops the ray. */
    public enum Block { VISUAL }

    /** Which fluids stop the ray. */
    public enum Fluid { NONE }
}
