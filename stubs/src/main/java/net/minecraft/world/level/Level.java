// Stand-in for net.minecraft.world.level.Level (host class not served by any registry), for the astoutline build:
// only the members the build calls. A world: its registries and its random source. It holds no blocks.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.BlockHitResult;

public abstract class Level {

    private final RegistryAccess registryAccess;
    private final RandomSource random = RandomSource.create();

    protected Level(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** Casts a ray against the blocks: the stand-in world has none, so every ray misses at its end. */
    public BlockHitResult clip(ClipContext context) {
        return BlockHitResult.miss(context.getTo());
    }
}
