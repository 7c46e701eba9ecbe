package com.cytador.client;

/**
 * Vrai pendant la passe de rendu de la main (premiere personne), entre
 * {@link #begin()} et {@link #end()}.
 */
public final class HandRenderPass {

    private HandRenderPass() {}

    /** Vrai pendant la passe main. */
    public static volatile boolean active = false;

    /** Ouvre la passe main. */
    public static void begin() {
        // There is no nesting count, so one end() or reset() clears any number of begin() calls.
        active = true;
    }

    /** Ferme la passe main. */
    public static void end() {
        active = false;
    }

    /** Filet de securite, une fois par frame : ferme la passe si une fin a ete manquee. */
    public static void reset() {
        active = false;
    }
}
