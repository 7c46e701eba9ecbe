// Stand-in for net.minecraft.world.phys.Vec3 (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.world.phys;

public class Vec3 {
}
