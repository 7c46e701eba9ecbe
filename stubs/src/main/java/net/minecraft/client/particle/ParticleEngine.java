// Stand-in for net.minecraft.client.particle.ParticleEngine (host class not served by any registry), for the
// astoutline build: only the members the build calls. Makes particles through the providers of ParticleResources,
// keeps them by render type and ticks them.
package net.minecraft.client.particle;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {

    /** Read by the mod through an accessor. */
    private final Map<ParticleRenderType, ParticleGroup<?>> particles = new LinkedHashMap<>();
    private final ParticleResources resources;
    private ClientLevel level;

    public ParticleEngine(ClientLevel level, ParticleResources resources) {
        this.level = level;
        this.resources = resources;
    }

    /** A new level: the old level's particles go. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    /** Makes the particle of the options' type at a place, and keeps it; null when the type has no provider. */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        if (level == null) return null;
        Particle p = makeParticle(options, x, y, z, xd, yd, zd);
        if (p != null) add(p);
        return p;
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> Particle makeParticle(T options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) resources.getProvider(options.getType());
        return provider == null ? null : provider.createParticle(options, level, x, y, z, xd, yd, zd, level.getRandom());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void add(Particle particle) {
        // Goes into its group at once; Minecraft queues new particles until the next tick and caps
        // each group's count.
        ParticleGroup group = particles.computeIfAbsent(particle.getGroup(), t -> new ParticleGroup<>(this));
        group.add(particle);
    }

    /** Ticks every group; an emptied group is dropped. */
    public void tick() {
        particles.values().forEach(ParticleGroup::tickParticles);
        particles.values().removeIf(ParticleGroup::isEmpty);
    }

    /** Live particles of every group. */
    public int countParticles() {
        int n = 0;
        for (ParticleGroup<?> g : particles.values()) n += g.size();
        return n;
    }
}
