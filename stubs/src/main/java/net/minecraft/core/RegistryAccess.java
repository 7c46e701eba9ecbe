// Stand-in for net.minecraft.core.RegistryAccess (host class not served by any registry), for the astoutline build:
// only the members the build calls. The registries of a world, looked up by key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {

    private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

    /** Adds a registry, reachable afterwards through its key. */
    public <T> RegistryAccess with(ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
        registries.put(key, registry);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> r = registries.get(key);
        if (r == null) throw new IllegalStateException("Missing registry: " + key.identifier());
        return (Registry<T>) r;
    }
}
