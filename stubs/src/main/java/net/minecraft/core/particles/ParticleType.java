// Stand-in for net.minecraft.core.particles.ParticleType (host class not served by any registry), for the astoutline
// build: only the members the build calls. A kind of particle (registered in BuiltInRegistries.PARTICLE_TYPE).
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public abstract class ParticleType<T extends ParticleOptions> {

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(this);
        return id == null ? "unregistered_particle_type" : id.toString();
    }
}
