/*
 * Static facade that forwards every call to the one PlatformBridge found through ServiceLoader, so
 * callers never hold a bridge instance. The bridge is resolved on the first call to any method and
 * then reused for the rest of the run.
 */
package com.cytador.platform;

import java.nio.file.Path;
import java.util.ServiceLoader;

import net.minecraft.class_1087;
import net.minecraft.class_4587;
import net.minecraft.class_811;

public final class PlatformHelper {

    private PlatformHelper() {}

    // Loads the loader-specific bridge lazily, on first use.
    private static final class Holder {
        /**
         * The JVM runs Holder's initialization once and thread-safely. If several providers are
         * registered, findFirst takes the first one ServiceLoader discovers. If none is found, the
         * thrown exception surfaces as ExceptionInInitializerError on that first call and as
         * NoClassDefFoundError on every later call.
         */
        static final PlatformBridge BRIDGE = ServiceLoader.load(PlatformBridge.class, PlatformBridge.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "AS-Outline: aucune implementation de PlatformBridge trouvee. "
                                + "Le fichier META-INF/services/com.cytador.platform.PlatformBridge manque dans le jar du loader, "
                                + "ou designe une classe absente."));
    }

    public static boolean isModLoaded(String modId) {
        return Holder.BRIDGE.isModLoaded(modId);
    }

    public static String modDisplayName(String modId) {
        return Holder.BRIDGE.modDisplayName(modId);
    }

    public static String modVersion(String modId) {
        return Holder.BRIDGE.modVersion(modId);
    }

    public static Path configDir() {
        return Holder.BRIDGE.configDir();
    }

    public static class_1087 applyItemTransform(class_1087 model, class_811 context, class_4587 poseStack, boolean applyLeftHandTransform) {
        return Holder.BRIDGE.applyItemTransform(model, context, poseStack, applyLeftHandTransform);
    }
}
