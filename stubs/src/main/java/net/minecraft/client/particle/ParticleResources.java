// Stand-in for net.minecraft.client.particle.ParticleResources (host class not served by any registry), for the
// astoutline build: only the members the build calls. The providers of every particle type, each built from the
// sprite set of its type; on a resource reload, each type's particle JSON names its sprites, which are bound to
// its sprite set.
package net.minecraft.client.particle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;

public class ParticleResources implements PreparableReloadListener {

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

    /**
     * Reads {@code particles/<type>.json} of every type with a sprite set, loads the sprites it names
     * ({@code textures/particle/<sprite>.png}) side by side on the particle atlas, then binds each set.
     */
    @Override
    public CompletableFuture<Void> reload(SharedState state, Executor background, PreparationBarrier barrier,
                                          Executor game) {
        return CompletableFuture.supplyAsync(() -> loadSprites(state.resourceManager()), background)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(sprites -> sprites.forEach((type, list) -> spriteSets.get(type).rebind(list)), game);
    }

    private Map<ParticleType<?>, List<TextureAtlasSprite>> loadSprites(ResourceManager resources) {
        Map<ParticleType<?>, List<SpriteContents>> contents = new LinkedHashMap<>();
        int width = 0, height = 0;
        for (ParticleType<?> type : spriteSets.keySet()) {
            List<SpriteContents> list = new ArrayList<>();
            for (Identifier name : textureList(resources, BuiltInRegistries.PARTICLE_TYPE.getKey(type))) {
                Identifier file = Identifier.fromNamespaceAndPath(name.getNamespace(), "textures/particle/" + name.getPath() + ".png");
                SpriteContents sprite = new SpriteContents(name, readImage(resources, file));
                width += sprite.width();
                height = Math.max(height, sprite.height());
                list.add(sprite);
            }
            contents.put(type, list);
        }
        // The atlas: every sprite in one row.
        Map<ParticleType<?>, List<TextureAtlasSprite>> sprites = new LinkedHashMap<>();
        int x = 0;
        for (Map.Entry<ParticleType<?>, List<SpriteContents>> e : contents.entrySet()) {
            List<TextureAtlasSprite> list = new ArrayList<>();
            for (SpriteContents c : e.getValue()) {
                list.add(new TextureAtlasSprite(TextureAtlas.LOCATION_PARTICLES, c, width, height, x, 0));
                x += c.width();
            }
            sprites.put(e.getKey(), list);
        }
        return sprites;
    }

    /** The sprite names of a type's particle JSON: {@code {"textures": ["ns:name", ...]}}. */
    private static List<Identifier> textureList(ResourceManager resources, Identifier type) {
        Identifier json = Identifier.fromNamespaceAndPath(type.getNamespace(), "particles/" + type.getPath() + ".json");
        Resource resource = resources.getResource(json)
                .orElseThrow(() -> new IllegalStateException("Missing texture list for particle " + type));
        List<Identifier> names = new ArrayList<>();
        try (Reader in = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("textures")) {
                names.add(Identifier.tryParse(e.getAsString()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + json, e);
        }
        return names;
    }

    private static NativeImage readImage(ResourceManager resources, Identifier file) {
        Resource resource = resources.getResource(file)
                .orElseThrow(() -> new IllegalStateException("Missing particle sprite " + file));
        try (InputStream in = resource.open()) {
            return NativeImage.read(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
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
