package com.cytador.client;

import com.cytador.CytaDor;

import net.neoforged.fml.ModList;

/**
 * Detects whether the "Hold My Items" mod is loaded, under any of its known mod ids.
 * The result is computed once and cached.
 */
public final class HoldMyItemsCompat {

    private HoldMyItemsCompat() {}

    private static Boolean loaded;

    public static boolean isLoaded() {
        if (loaded == null) {
            ModList ml = ModList.get();
            // Any of the three mod ids counts. A missing ModList counts as not loaded, and the
            // answer is cached.
            loaded = ml != null && (ml.isLoaded("holdmyitemsnf") || ml.isLoaded("holdmyitems") || ml.isLoaded("hold_my_items"));
            CytaDor.LOGGER.info("AS-Outline: HoldMyItems détecté = {}", loaded);
        }
        return loaded;
    }
}
