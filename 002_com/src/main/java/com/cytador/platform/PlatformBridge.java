/*
 * Declares what a loader-specific implementation must supply: mod lookup by id, the config
 * directory, and an item transform applied to a model.
 */
package com.cytador.platform;

import java.nio.file.Path;

import net.minecraft.class_1087;
import net.minecraft.class_4587;
import net.minecraft.class_811;

public interface PlatformBridge {
    boolean isModLoaded(String modId);

    String modDisplayName(String modId);

    String modVersion(String modId);

    Path configDir();

    class_1087 applyItemTransform(class_1087 model, class_811 context, class_4587 poseStack, boolean applyLeftHandTransform);
}
