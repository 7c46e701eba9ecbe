// Stand-in for net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.neoforged.neoforge.client.event;

public class RegisterParticleProvidersEvent {
}
