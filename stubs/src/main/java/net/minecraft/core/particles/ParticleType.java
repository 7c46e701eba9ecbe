// Stand-in for net.minecraft.core.particles.ParticleType (host class not served by any registry), for the astoutline
// build: only the members the build calls. A kind of particle (registered in BuiltInRegistries.PARTICLE_TYPE).
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public abstract class ParticleType<T extends ParticleOptions> {

    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    /** True when the type spawns even past the particle limit. */
    public boolean getOverrideLimiter() {
        return overrideLimiter;
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(this);
        return id == null ? "unregistered_particle_type" : id.toString();
    }
}
