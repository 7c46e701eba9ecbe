// Stand-in for net.minecraft.client.particle.ParticleResources (host class not served by any registry), for the
// astoutline build: only the members the build calls. The providers of every particle type, each built from the
// sprite set of its type.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

public class ParticleResources {

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ParticleType<?>, MutableSpriteSet> spriteSets = new HashMap<>();

    public ParticleResources() {
        registerProviders();
    }

    /** Registers the game's own providers (the stand-in game has no particles of its own). */
    private void registerProviders() {
    }

    /** Builds a type's provider from the type's sprite set. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        MutableSpriteSet sprites = spriteSets.computeIfAbsent(type, t -> new MutableSpriteSet());
        providers.put(type, registration.create(sprites));
    }

    public ParticleProvider<?> getProvider(ParticleType<?> type) {
        return providers.get(type);
    }

    /** The sprite set of a type (empty until its sprites are bound). */
    public MutableSpriteSet getSpriteSet(ParticleType<?> type) {
        return spriteSets.computeIfAbsent(type, t -> new MutableSpriteSet());
    }

    /** Makes a provider from the sprites of its type. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** A sprite set whose sprites are bound once the atlas is loaded. */
    public static final class MutableSpriteSet implements SpriteSet {
        private List<TextureAtlasSprite> sprites = List.of();

        public void rebind(List<TextureAtlasSprite> sprites) {
            this.sprites = new ArrayList<>(sprites);
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.isEmpty() ? null : sprites.get(random.nextInt(sprites.size()));
        }
    }
}
