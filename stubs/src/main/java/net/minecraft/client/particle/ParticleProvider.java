// Stand-in for net.minecraft.client.particle.ParticleProvider (host class not served by any registry), for the
// astoutline build: only the members the build calls. Makes the particle of one type.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;

public interface ParticleProvider<T extends ParticleOptions> {

    /** The particle, or null when none is made. */
    Particle createParticle(T options, ClientLevel level, double x, double y, double z,
                            double xd, double yd, double zd, RandomSource random);
}
