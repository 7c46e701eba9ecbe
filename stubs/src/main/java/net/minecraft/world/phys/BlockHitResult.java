// Stand-in for net.minecraft.world.phys.BlockHitResult (host class not served by any registry), for the astoutline
// build: only the members the build calls. A ray against blocks: a hit, or a miss at the ray's end.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {

    private final boolean miss;

    private BlockHitResult(boolean miss, Vec3 location) {
        super(location);
        this.miss = miss;
    }

    public static BlockHitResult miss(Vec3 location) {
        return new BlockHitResult(true, location);
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
