// Stand-in for net.minecraft.client.particle.ParticleRenderType (host class not served by any registry), for the
// astoutline build: only the members the build calls. The name of a particle group (particles of one group are
// kept and drawn together).
package net.minecraft.client.particle;

public record ParticleRenderType(String name, String label) {

    /** The group of the quad particles. */
    public static final ParticleRenderType SINGLE_QUADS = new ParticleRenderType("SINGLE_QUADS", "single_quads");
}
