package com.cytador;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The mod's notice, logged once on the first {@link #touch()}. Nothing is checked or gated on it.
 */
public final class LegalNotice {

    /** Set by the first touch, so the notice is logged once per game. */
    private static final AtomicBoolean LOGGED = new AtomicBoolean();

    private LegalNotice() {}

    /** Logs the notice, naming the mod, the first time it is called; later calls do nothing. */
    public static void touch() {
        // compareAndSet lets exactly one caller win, even when several threads call at once, so
        // the line is logged once per game.
        if (LOGGED.compareAndSet(false, true)) {
            CytaDor.LOGGER.info("Notice: {} ({}), a client-side mod.", CytaDor.DISPLAY_NAME, CytaDor.MOD_ID);
        }
    }
}
