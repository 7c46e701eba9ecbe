// Stand-in for NeoForge's DeferredRegister (not served by any registry), for the astoutline build: entries a mod
// declares early, put into their registry when the mod bus sees the RegisterEvent for it.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<Identifier, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean onBus;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        return new DeferredRegister<>(registryKey, modid);
    }

    /** Declares {@code modid:name}; its value is asked for only at registration time. */
    public void register(String name, Supplier<? extends T> value) {
        Identifier id = Identifier.fromNamespaceAndPath(modid, name);
        if (entries.putIfAbsent(id, value) != null) {
            throw new IllegalArgumentException("Duplicate registration " + id);
        }
    }

    /** Listens on the mod bus for the RegisterEvent of this register's registry. */
    public void register(IEventBus modBus) {
        if (onBus) throw new IllegalStateException("DeferredRegister for " + modid + " is already on a bus");
        onBus = true;
        modBus.addListener(RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        for (Map.Entry<Identifier, Supplier<? extends T>> e : entries.entrySet()) {
            event.register(registryKey, e.getKey(), e.getValue());
        }
    }
}
