// Stand-in for FML's ModList (not served by any registry), for the astoutline build: the loaded mods. get() is null
// until the stand-in loader calls set(...) with the mods it loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static ModList instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList(List<IModInfo> infos) {
        for (IModInfo info : infos) mods.put(info.getModId(), new ModContainer(info));
    }

    public static ModList get() { return instance; }

    public static ModList set(List<IModInfo> infos) {
        instance = new ModList(infos);
        return instance;
    }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
