/*
 * Exposes static helpers for mod presence, mod display names, the config directory and item
 * display transforms. Each helper forwards its arguments to the same-named method of the Fabric
 * PlatformHelperImpl and returns that result. The class holds no state and cannot be instantiated.
 */
package com.cytador.platform;

import com.cytador.platform.fabric.PlatformHelperImpl;

import dev.architectury.injectables.annotations.ExpectPlatform;

import java.nio.file.Path;

import net.minecraft.class_1087;
import net.minecraft.class_4587;
import net.minecraft.class_811;

/**
 * Platform bridge for mod-side helpers.
 *
 * <p>Thin wrapper that delegates to the fabric implementation.
 */
public final class PlatformHelper {
    private PlatformHelper() {}

    /**
     * Architectury's ExpectPlatform marks a method whose body is supplied per platform; here each
     * body simply forwards to the Fabric implementation.
     */
    @ExpectPlatform
    @ExpectPlatform.Transformed
    public static boolean isModLoaded(String modId) {
        return PlatformHelperImpl.isModLoaded(modId);
    }

    @ExpectPlatform
    @ExpectPlatform.Transformed
    public static String modDisplayName(String modId) {
        return PlatformHelperImpl.modDisplayName(modId);
    }

    @ExpectPlatform
    @ExpectPlatform.Transformed
    public static Path configDir() {
        return PlatformHelperImpl.configDir();
    }

    /**
     * Mutates poseStack through the implementation and returns the model it was given, so callers
     * can use the result in place of the argument.
     */
    @ExpectPlatform
    @ExpectPlatform.Transformed
    public static class_1087 applyItemTransform(class_1087 model, class_811 context,
                                                  class_4587 poseStack, boolean leftHand) {
        return PlatformHelperImpl.applyItemTransform(model, context, poseStack, leftHand);
    }
}
