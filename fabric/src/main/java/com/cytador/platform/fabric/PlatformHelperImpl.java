/*
 * Answers loader queries through FabricLoader: whether a mod is loaded, its display name, its
 * friendly version string and the config directory. Name and version lookups fall back to defaults
 * when a mod id has no container. The static applyItemTransform is separate from the
 * PlatformBridge methods and works only on the model and pose stack it is given.
 */
package com.cytador.platform.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.platform.PlatformBridge;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

/** Fabric loader bridge (registered through META-INF/services). */
public final class PlatformHelperImpl implements PlatformBridge {
    public PlatformHelperImpl() {}

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public String modDisplayName(String modId) {
        // An id with no mod container falls back to the id itself as the display name.
        return FabricLoader.getInstance().getModContainer(modId)
            .map(c -> c.getMetadata().getName())
            .orElse(modId);
    }

    @Override
    public String modVersion(String modId) {
        // Unlike modDisplayName, an unknown id yields an empty string rather than the id.
        return FabricLoader.getInstance().getModContainer(modId)
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("");
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    /**
     * Applies the model's display transform for the given context to the pose stack
     * and returns the same model.
     */
    public static BakedModel applyItemTransform(BakedModel model, ItemDisplayContext context,
                                                  PoseStack poseStack, boolean leftHand) {
        // The display transform for context is applied to poseStack in place, with leftHand
        // selecting the mirrored form; callers that need the earlier pose must push before
        // calling.
        model.getTransforms().getTransform(context).apply(leftHand, poseStack);
        return model;
    }
}
