// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (host class not served by any registry), for the
// astoutline build: only the members the build calls (none: it is only passed through).
package net.minecraft.world.phys.shapes;

public abstract class VoxelShape {
}
