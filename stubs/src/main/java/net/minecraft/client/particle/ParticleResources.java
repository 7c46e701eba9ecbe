// Stand-in for net.minecraft.client.particle.ParticleResources (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.particle;

public class ParticleResources {
}
