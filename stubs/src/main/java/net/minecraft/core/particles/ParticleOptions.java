// Stand-in for net.minecraft.core.particles.ParticleOptions (host class not served by any registry), for the
// astoutline build: only the members the build calls. What a spawn request names: its particle type.
package net.minecraft.core.particles;

public interface ParticleOptions {

    ParticleType<?> getType();
}
