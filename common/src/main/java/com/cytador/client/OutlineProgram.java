package com.cytador.client;

/**
 * Un programme de post-traitement du contour, vu par ses appelants : des uniformes nommees.
 */
public interface OutlineProgram {

    /** Pose l'uniforme {@code name} (1 a 4 composantes) ; un nom inconnu est ignore. */
    void set(String name, float... values);
}
