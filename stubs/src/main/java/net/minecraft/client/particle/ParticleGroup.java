// Stand-in for net.minecraft.client.particle.ParticleGroup (host class not served by any registry), for the
// astoutline build: only the members the build calls. The live particles of one render type, in spawn order.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.Queue;

public class ParticleGroup<P extends Particle> {

    private final ParticleEngine engine;
    /** Read by the mod through an accessor. */
    private final Queue<P> particles = new ArrayDeque<>();

    public ParticleGroup(ParticleEngine engine) {
        this.engine = engine;
    }

    public void add(P particle) {
        particles.add(particle);
    }

    /** Ticks every particle and drops the dead ones. */
    public void tickParticles() {
        for (P p : particles) p.tick();
        particles.removeIf(p -> !p.isAlive());
    }

    public boolean isEmpty() {
        return particles.isEmpty();
    }

    public int size() {
        return particles.size();
    }
}
