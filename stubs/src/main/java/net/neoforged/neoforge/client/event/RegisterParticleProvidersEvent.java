// Stand-in for NeoForge's RegisterParticleProvidersEvent (not served by any registry), for the astoutline build: a mod
// bus event collecting particle providers; the loader then hands them to the particle resources.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.particle.ParticleResources;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    /** One provider factory for one particle type. */
    public record SpriteSetRegistration<T extends ParticleOptions>(
            ParticleType<T> type, ParticleResources.SpriteParticleRegistration<T> registration) {
    }

    private final List<SpriteSetRegistration<?>> registrations = new ArrayList<>();

    public <T extends ParticleOptions> void registerSpriteSet(
            ParticleType<T> type, ParticleResources.SpriteParticleRegistration<T> registration) {
        registrations.add(new SpriteSetRegistration<>(type, registration));
    }

    /** The factories registered, in order. */
    public List<SpriteSetRegistration<?>> getSpriteSetRegistrations() { return Collections.unmodifiableList(registrations); }
}
