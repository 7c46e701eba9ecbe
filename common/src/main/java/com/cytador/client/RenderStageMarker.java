package com.cytador.client;

/**
 * Etape courante du rendu, sous forme de texte. Valeur de repos : "hors frame".
 */
public final class RenderStageMarker {

    private RenderStageMarker() {}

    /** Etape courante du rendu. */
    private static volatile String stage = "hors frame";

    /** Fixe l'etape. */
    public static void set(String s) {
        // The field is volatile, so a stage set on one thread is seen by current() on another.
        stage = s;
    }

    /** L'etape courante. */
    public static String current() {
        return stage;
    }
}
