// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (host class not served by any registry), for the
// astoutline build: only the members the build calls. The context of a ray (none: no entity casts it).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {

    static CollisionContext empty() {
        return Empty.INSTANCE;
    }

    /** The context of no entity. */
    enum Empty implements CollisionContext { INSTANCE }
}
