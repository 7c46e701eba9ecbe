package com.cytador.platform;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.platform.neoforge.PlatformHelperImpl;

import dev.architectury.injectables.annotations.ExpectPlatform;

import java.nio.file.Path;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Thin {@code @ExpectPlatform} façade for the loader-specific hooks the shared code needs
 * (mod-loaded checks, mod display names, config directory, item display transforms).
 */
public final class PlatformHelper {
    private PlatformHelper() {}

    @ExpectPlatform
    public static boolean isModLoaded(String modId) {
        return PlatformHelperImpl.isModLoaded(modId);
    }

    @ExpectPlatform
    public static String modDisplayName(String modId) {
        return PlatformHelperImpl.modDisplayName(modId);
    }

    /** Config directory of the running instance. */
    @ExpectPlatform
    public static Path configDir() {
        return PlatformHelperImpl.configDir();
    }

    /**
     * Applies the display transform for the given context to poseStack and returns the model to
     * render.
     */
    @ExpectPlatform
    public static BakedModel applyItemTransform(BakedModel model, ItemDisplayContext context, PoseStack poseStack, boolean leftHand) {
        // The transform is applied to poseStack in place. Callers must render the returned model,
        // which may differ from the one passed in.
        return PlatformHelperImpl.applyItemTransform(model, context, poseStack, leftHand);
    }
}
