// Stand-in for net.minecraft.world.level.ClipContext (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.world.level;

public class ClipContext {
}
