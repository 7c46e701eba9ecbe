package com.cytador.platform;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Contrat des fonctions propres au loader, implémenté une fois par plateforme
 * et résolu via [PlatformHelper].
 */
public interface PlatformBridge {

    /**
     * The NeoForge implementation returns false instead of throwing while the loader's mod list is
     * unavailable.
     */
    boolean isModLoaded(String modId);

    String modDisplayName(String modId);

    /**
     * The NeoForge implementation returns an empty string, never null, when the version is
     * unknown.
     */
    String modVersion(String modId);

    Path configDir();

    /**
     * Applique au PoseStack la transform ItemDisplayContext du modèle, via
     * l'API du loader.
     *
     * @return le modèle renvoyé par le loader après application de la transform.
     */
    net.minecraft.client.resources.model.BakedModel applyItemTransform(
        net.minecraft.client.resources.model.BakedModel model,
        net.minecraft.world.item.ItemDisplayContext context,
        PoseStack poseStack,
        boolean leftHand
    );
}
