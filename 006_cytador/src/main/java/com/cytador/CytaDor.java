package com.cytador;

import com.mojang.logging.LogUtils;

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
        LegalNotice.touch();
        LOGGER.info("{} loaded.", DISPLAY_NAME);
    }
}
