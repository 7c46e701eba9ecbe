package com.cytador.client.gl;

import com.cytador.CytaDor;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Les programmes de post-process maison, par leur nom : silhouette_denoise, dilate_h,
 * dilate_v, particle_glow, depth_to_color. Un programme qui ne compile pas laisse sa
 * place à null.
 *
 * <p>{@link #reload} libère les programmes existants puis les recompile tous.</p>
 */
public final class PostShaders {

    private static final String[] NAMES = {
            "silhouette_denoise", "dilate_h", "dilate_v", "particle_glow", "depth_to_color"
    };

    private static GlProgram denoise, dilateH, dilateV, particleGlow, depthToColor;

    /** true sitôt un {@link #compileOnce} ou {@link #reload} passé (réussi ou non). */
    private static boolean loaded;

    private PostShaders() {}

    public static GlProgram silhouetteDenoise() { return denoise; }
    public static GlProgram dilateH()           { return dilateH; }
    public static GlProgram dilateV()           { return dilateV; }
    public static GlProgram particleGlow()      { return particleGlow; }
    public static GlProgram depthToColor()      { return depthToColor; }

    /** Compile les programmes au premier appel ; les appels suivants ne font rien. */
    public static void compileOnce() {
        if (loaded) return;
        // This is set before reload(). If reload() returns early because there is no client yet,
        // later compileOnce calls will not retry; only an explicit reload will.
        loaded = true;
        reload();
    }

    /**
     * Recompile tous les programmes depuis le gestionnaire de ressources courant. Sans
     * effet si le client ou son gestionnaire de ressources n'est pas encore disponible.
     */
    public static void reload() {
        // A direct reload also makes any later compileOnce do nothing.
        loaded = true;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        ResourceManager resources = mc.getResourceManager();
        if (resources == null) return;

        // The old programs are deleted before the new ones compile. A program that fails to
        // recompile becomes null; the old one is not kept.
        close();
        // Le quad plein écran est invalidé avec les programmes.
        ScreenQuad.invalidate();

        // The indices must match the order in NAMES.
        denoise      = GlProgram.compile(resources, NAMES[0]);
        dilateH      = GlProgram.compile(resources, NAMES[1]);
        dilateV      = GlProgram.compile(resources, NAMES[2]);
        particleGlow = GlProgram.compile(resources, NAMES[3]);
        depthToColor = GlProgram.compile(resources, NAMES[4]);

        int ok = 0;
        for (GlProgram p : new GlProgram[]{ denoise, dilateH, dilateV, particleGlow, depthToColor })
            if (p != null) ok++;
        CytaDor.LOGGER.info("AS-Outline: {}/{} programmes de post-process compiles.", ok, NAMES.length);
    }

    public static void close() {
        for (GlProgram p : new GlProgram[]{ denoise, dilateH, dilateV, particleGlow, depthToColor }) if (p != null) p.close();
        // Fields are nulled after closing so the getters never hand out a deleted program.
        depthToColor = null; particleGlow = null; dilateV = null; dilateH = null; denoise = null;
    }
}
