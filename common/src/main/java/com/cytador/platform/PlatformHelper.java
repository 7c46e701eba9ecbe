/*
 * Static facade that forwards each query to one PlatformBridge implementation, found through
 * ServiceLoader on first use. The nested Holder class holds that lookup, so it runs only when a
 * method first reads Holder.BRIDGE, and the JVM runs it just once. If no provider is found, that
 * first call fails: the IllegalStateException is wrapped by the JVM in an
 * ExceptionInInitializerError, and later calls get NoClassDefFoundError.
 */
package com.cytador.platform;

import java.nio.file.Path;
import java.util.ServiceLoader;

/** Accès aux API loader-agnostiques, découvertes par ServiceLoader. */
public final class PlatformHelper {

    private PlatformHelper() {
    }

    private static final class Holder {
        /**
         * Uses the interface's own class loader rather than the thread context loader; if several
         * providers are listed, findFirst keeps the first one in discovery order.
         */
        static final PlatformBridge BRIDGE = ServiceLoader
                .load(PlatformBridge.class, PlatformBridge.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "AS-Outline: aucune implementation de PlatformBridge trouvee. Le fichier " +
                        "META-INF/services/com.cytador.platform.PlatformBridge manque dans le jar du loader, " +
                        "ou designe une classe absente."));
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
}
