// Stand-in for net.minecraft.core.particles.SimpleParticleType (host class not served by any registry), for the
// astoutline build: only the members the build calls. A particle type that is its own options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {

    /** The stand-in has no particle limit for a type to override. */
    public SimpleParticleType(boolean overrideLimiter) {
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
