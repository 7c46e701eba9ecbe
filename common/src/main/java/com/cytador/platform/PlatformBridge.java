package com.cytador.platform;

import java.nio.file.Path;

/**
 * PlatformBridge — SPI loader-agnostique. Expose ce qui dépend du loader :
 * existence/version de mod et dossier de config.
 *
 * <p>L'implémentation est découverte par ServiceLoader (META-INF/services)
 * et accédée via {@link PlatformHelper}.
 */
public interface PlatformBridge {

    /**
     * Callers may pass any id; the NeoForge implementation returns false while the loader's mod
     * list is not yet available.
     */
    boolean isModLoaded(String modId);

    /** Nom d'affichage du mod, ou l'id si absent. */
    String modDisplayName(String modId);

    /** Version du mod ("" si absent). */
    String modVersion(String modId);

    /** Dossier de config du loader. */
    Path configDir();
}
