package com.cytador.client.ui;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/**
 * Constantes de touches.
 *
 * <p>Défauts :
 * <ul>
 *   <li><b>U</b> (85) — ouvre le menu de config.</li>
 *   <li>aucune touche — bascule le contour global.</li>
 * </ul>
 * Les deux appartiennent à la catégorie {@link #CATEGORY}.
 */
public final class OutlineKeybinds {
    /** Catégorie rendue dans le menu Options → Touches. */
    public static final String CATEGORY = "key.categories.astoutline";

    /** Ouvre le menu de config. Défaut U (85). */
    public static final class_304 OPEN_CONFIG = new class_304(
        "key.astoutline.open_config", class_3675.class_307.field_1668, /* U */ 85, CATEGORY);

    /** Bascule le contour global. Non liée par défaut. */
    public static final class_304 TOGGLE_OUTLINE = new class_304(
        "key.astoutline.toggle", class_3675.class_307.field_1668, class_3675.field_16237.method_1444() /* unbound */, CATEGORY);

    /** Tout, pour l'enregistrement. */
    public static final class_304[] ALL = { OPEN_CONFIG, TOGGLE_OUTLINE };

    /**
     * Holds only constants; never instantiated.
     */
    private OutlineKeybinds() {}
}
