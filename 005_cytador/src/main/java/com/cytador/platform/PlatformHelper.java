package com.cytador.platform;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.ServiceLoader;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Façade Java pour récupérer l'implémentation du [PlatformBridge] propre au
 * loader courant.
 * <p>
 * Résolution : [ServiceLoader] Java classique. Le jar du loader embarque un
 * `META-INF/services/com.cytador.platform.PlatformBridge` qui désigne son
 * `PlatformBridgeImpl`.
 */
public final class PlatformHelper {

    private PlatformHelper() {}

    /**
     * Holder idiom: BRIDGE is resolved on the first facade call, and class initialization makes
     * that thread-safe. If resolution throws, later calls fail with NoClassDefFoundError and do
     * not retry. Loading through PlatformBridge's own class loader looks in the jar that ships the
     * interface. Only the first declared implementation found is used.
     */
    private static final class Holder {
        // findFirst().orElseThrow() : échec explicite si aucune implémentation
        // n'est déclarée ou chargeable.
        static final PlatformBridge BRIDGE = ServiceLoader
            .load(PlatformBridge.class, PlatformBridge.class.getClassLoader())
            .findFirst()
            .orElseThrow(() -> new IllegalStateException(
                "AS-Outline: aucune implementation de PlatformBridge trouvee. " +
                "Le fichier META-INF/services/com.cytador.platform.PlatformBridge " +
                "manque dans le jar du loader, ou designe une classe absente."
            ));
    }

    public static boolean isModLoaded(String modId) { return Holder.BRIDGE.isModLoaded(modId); }
    public static String modDisplayName(String modId) { return Holder.BRIDGE.modDisplayName(modId); }
    public static String modVersion(String modId) { return Holder.BRIDGE.modVersion(modId); }
    public static Path configDir() { return Holder.BRIDGE.configDir(); }
    public static net.minecraft.client.resources.model.BakedModel applyItemTransform(
        net.minecraft.client.resources.model.BakedModel model,
        net.minecraft.world.item.ItemDisplayContext context,
        PoseStack poseStack,
        boolean leftHand
    ) {
        return Holder.BRIDGE.applyItemTransform(model, context, poseStack, leftHand);
    }
}
