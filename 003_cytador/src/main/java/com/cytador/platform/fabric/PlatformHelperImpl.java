package com.cytador.platform.fabric;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1087;
import net.minecraft.class_4587;
import net.minecraft.class_811;

public final class PlatformHelperImpl {
    private PlatformHelperImpl() {}

    public static boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    public static String modDisplayName(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
            .map(c -> c.getMetadata().getName())
            .orElse(modId);
    }

    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    /**
     * Applies the model's display transform for the given context to the pose stack
     * and returns the same model.
     */
    public static class_1087 applyItemTransform(class_1087 model, class_811 context,
                                                  class_4587 poseStack, boolean leftHand) {
        model.method_4709().method_3503(context).method_23075(leftHand, poseStack);
        return model;
    }
}
