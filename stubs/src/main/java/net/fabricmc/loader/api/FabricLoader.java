// Stand-in for Fabric Loader's FabricLoader (not served by any registry), for the astoutline build: the loaded mods
// and the config folder, which the stand-in loader fills with setUp(...) before any mod code runs.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * This is a final class here; Fabric Loader's FabricLoader is an interface.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path configDir;

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    /** Called by the stand-in loader: the mods it loaded and the config folder. */
    public static void setUp(Path configDir, List<ModMetadata> loaded) {
        INSTANCE.configDir = configDir;
        INSTANCE.mods.clear();
        for (ModMetadata m : loaded) INSTANCE.mods.put(m.getId(), () -> m);
    }

    public boolean isModLoaded(String id) { return mods.containsKey(id); }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    public Path getConfigDir() {
        if (configDir == null) throw new IllegalStateException("The config folder has not been set by the loader");
        return configDir;
    }
}
