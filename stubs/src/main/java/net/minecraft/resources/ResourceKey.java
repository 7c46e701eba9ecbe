// Stand-in for net.minecraft.resources.ResourceKey (host class not served by any registry), for the astoutline build:
// only the members the build calls. A key is a registry name plus an element id.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {

    private static final Map<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    /** The root of registry names ("minecraft:root"). */
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier registryName, Identifier id) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(registryName + " / " + id, k -> new ResourceKey<>(registryName, id));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return intern(registry.identifier, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return intern(ROOT, id);
    }

    public Identifier identifier() { return identifier; }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
