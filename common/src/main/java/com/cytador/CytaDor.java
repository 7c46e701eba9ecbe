package com.cytador;

import com.mojang.logging.LogUtils;
import com.cytador.client.OutlineCaches;

import org.slf4j.Logger;

/**
 * Platform-agnostic constants and shared client init logic.
 */
public final class CytaDor {

    public static final String MOD_ID = "astoutline";
    public static final String DISPLAY_NAME = "Actions & Stuff - Outline";
    public static final Logger LOGGER = LogUtils.getLogger();

    private CytaDor() {}

    /** Shared client init, called from the platform client-init hooks. */
    public static void initClient() {
        // The notice is logged before the caches are installed, so it still appears if installOnce
        // throws.
        LegalNotice.touch();
        // Caches and pipelines rebuilt on every resource reload, the first one included.
        OutlineCaches.installOnce();
        LOGGER.info("{} loaded.", DISPLAY_NAME);
    }
}
