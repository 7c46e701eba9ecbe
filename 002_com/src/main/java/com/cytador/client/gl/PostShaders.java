package com.cytador.client.gl;

import com.cytador.CytaDor;

import net.minecraft.class_310;
import net.minecraft.class_3300;

/**
 * Programmes de post-process d'AS-Outline (silhouette denoise, dilatation
 * separable, halo des particules, colorisation depth->couleur), charges depuis
 * {@code assets/astoutline/shaders/post/}.
 */
public final class PostShaders {
    /** Noms des programmes, dans l'ordre des champs ci-dessous. */
    private static final String[] NAMES = {
        "silhouette_denoise",
        "dilate_h",
        "dilate_v",
        "particle_glow",
        "depth_to_color"
    };

    private static GlProgram denoise;
    private static GlProgram dilateH;
    private static GlProgram dilateV;
    private static GlProgram particleGlow;
    private static GlProgram depthToColor;
    private static boolean compiled;

    private PostShaders() {}

    /** Programme silhouette_denoise. */
    public static GlProgram silhouetteDenoise() { return denoise; }

    /** Dilatation separable horizontale de la silhouette. */
    public static GlProgram dilateH() { return dilateH; }

    /** Dilatation separable verticale de la silhouette. */
    public static GlProgram dilateV() { return dilateV; }

    /** Halo des particules. */
    public static GlProgram particleGlow() { return particleGlow; }

    /** Carte de profondeur (FBO couleur) -> couleur. */
    public static GlProgram depthToColor() { return depthToColor; }

    /** Compile les 5 programmes une fois. */
    public static void compileOnce() {
        if (compiled) return;
        // Set before reload so a failed load is not retried here; only an explicit reload tries
        // again.
        compiled = true;
        reload();
    }

    /**
     * Recompile les 5 programmes depuis le gestionnaire de ressources vanilla.
     * Les programmes precedents sont liberes avant d'etre remplaces.
     */
    public static void reload() {
        compiled = true;
        class_310 mc = class_310.method_1551();
        // With no client or resource manager, the previous programs stay in place and compiled
        // remains true.
        if (mc == null) return;
        class_3300 resources = mc.method_1478();
        if (resources == null) return;

        // The old programs are freed first. A program that fails to compile is left null and its
        // accessor returns null.
        close();
        // The quad buffer is freed as well and rebuilt on the next draw.
        ScreenQuad.invalidate();

        denoise = GlProgram.compile(resources, NAMES[0]);
        dilateH = GlProgram.compile(resources, NAMES[1]);
        dilateV = GlProgram.compile(resources, NAMES[2]);
        particleGlow = GlProgram.compile(resources, NAMES[3]);
        depthToColor = GlProgram.compile(resources, NAMES[4]);

        int ok = 0;
        for (GlProgram p : new GlProgram[]{denoise, dilateH, dilateV, particleGlow, depthToColor}) {
            if (p != null) ok++;
        }
        CytaDor.LOGGER.info("AS-Outline: {}/{} programmes de post-process compiles.", ok, NAMES.length);
    }

    /** Libere les programmes. */
    public static void close() {
        for (GlProgram p : new GlProgram[]{denoise, dilateH, dilateV, particleGlow, depthToColor}) {
            if (p != null) p.close();
        }
        // Nulled so that a second close does not delete the same ids again.
        denoise = dilateH = dilateV = particleGlow = depthToColor = null;
    }
}
