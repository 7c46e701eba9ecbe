/*
 * NeoForge side of the platform bridge: mod queries go through ModList, falling back to the raw id
 * or an empty string when the list is not yet available or the mod is absent. The config directory
 * comes from FMLPaths, and item transforms are handed to the model's own applyTransform.
 */
package com.cytador.platform.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.platform.PlatformBridge;

import java.nio.file.Path;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Implémentation NeoForge. Instanciée par `ServiceLoader` via
 * `META-INF/services/com.cytador.platform.PlatformBridge`.
 */
public final class PlatformBridgeImpl implements PlatformBridge {

    @Override
    public boolean isModLoaded(String modId) {
        var ml = ModList.get();
        // A null ModList yields false rather than an exception, so early callers get "not loaded".
        return ml != null && ml.isLoaded(modId);
    }

    @Override
    public String modDisplayName(String modId) {
        var ml = ModList.get();
        // With no list, or an unknown id, the id itself is returned as the display name.
        if (ml == null) return modId;
        return ml.getModContainerById(modId)
            .map(c -> c.getModInfo().getDisplayName())
            .orElse(modId);
    }

    @Override
    public String modVersion(String modId) {
        var ml = ModList.get();
        // Callers get an empty string, never null, for a missing list or mod.
        if (ml == null) return "";
        return ml.getModContainerById(modId)
            .map(c -> c.getModInfo().getVersion().toString())
            .orElse("");
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public BakedModel applyItemTransform(
        BakedModel model,
        ItemDisplayContext context,
        PoseStack poseStack,
        boolean leftHand
    ) {
        // The result of applyTransform is returned as is, so callers should render it rather than
        // the model they passed in.
        return model.applyTransform(
            context,
            poseStack,
            leftHand
        );
    }
}
