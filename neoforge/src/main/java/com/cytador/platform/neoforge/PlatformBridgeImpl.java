/*
 * NeoForge implementation that answers each query from ModList and FMLPaths. Each mod query first
 * checks ModList.get() for null. In that case, and when the id is not loaded or has no container,
 * it returns a fixed fallback: false, the given id, or an empty string.
 */
package com.cytador.platform.neoforge;

import com.cytador.platform.PlatformBridge;

import java.nio.file.Path;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/** Pont loader NeoForge (enregistré via META-INF/services). */
public final class PlatformBridgeImpl implements PlatformBridge {

    @Override
    public boolean isModLoaded(String modId) {
        ModList ml = ModList.get();
        return ml != null && ml.isLoaded(modId);
    }

    @Override
    public String modDisplayName(String modId) {
        ModList ml = ModList.get();
        if (ml == null) return modId;
        return ml.getModContainerById(modId)
                .map(c -> c.getModInfo().getDisplayName())
                .orElse(modId);
    }

    @Override
    public String modVersion(String modId) {
        ModList ml = ModList.get();
        if (ml == null) return "";
        // The version object is turned into text with toString, so the result follows that class's
        // format.
        return ml.getModContainerById(modId)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("");
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}
