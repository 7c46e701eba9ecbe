// Stand-in for net.minecraft.core.particles.ParticleOptions (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.core.particles;

public class ParticleOptions {
}
