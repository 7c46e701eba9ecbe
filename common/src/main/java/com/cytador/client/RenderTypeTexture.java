package com.cytador.client;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Acces a la texture portee par un RenderType.
 */
public final class RenderTypeTexture {

    /** Le sampler principal dont on lit la texture. */
    private static final String MAIN_SAMPLER = "Sampler0";

    private RenderTypeTexture() {}

    /**
     * L'{@link Identifier} de la texture liee au sampler principal de ce
     * RenderType, ou {@code null} si elle n'est pas resoluble. Toute erreur
     * est absorbee et donne {@code null}.
     */
    public static Identifier extract(RenderType rt) {
        if (rt == null) return null;
        // Catching Throwable turns even Errors raised while reading these fields into null.
        try {
            RenderSetup setup = rt.state;
            if (setup == null) return null;
            // Returns null when the setup has no Sampler0 binding.
            RenderSetup.TextureBinding tb = setup.textures.get(MAIN_SAMPLER);
            return tb == null ? null : tb.location();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Vrai si le RenderType est une passe de corps, c'est-a-dire sans blending.
     * {@code false} pour {@code null} ou en cas d'erreur.
     */
    public static boolean isBodyPass(RenderType rt) {
        if (rt == null) return false;
        try {
            // A body pass is defined only by the absence of blending, so any blended type returns
            // false.
            return !rt.hasBlending();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
