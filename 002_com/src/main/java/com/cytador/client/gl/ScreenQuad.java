package com.cytador.client.gl;

import com.cytador.CytaDor;

import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_9801;

/**
 * Quad plein ecran statique NDC (-1..1).
 *
 * <p>Format position + UV : Position (vec3) puis UV0 (vec2), les attributs
 * que {@link GlProgram} lie par nom.</p>
 */
public final class ScreenQuad {
    private static class_291 buffer;

    private ScreenQuad() {}

    /** Dessine le quad plein ecran avec le programme deja actif. */
    public static void draw() {
        class_291 vb = get();
        if (vb == null) return;
        try {
            // Binding the buffer comes before drawing it. The program must already be active.
            vb.method_1353();
            vb.method_35665();
        } catch (Throwable t) {
            // Un dessin rate est loggue au lieu d'etre propage.
            CytaDor.LOGGER.warn("AS-Outline: dessin du quad plein ecran échoué: {}", t.toString());
        } finally {
            // Always unbinds, even when the draw throws.
            class_291.method_1354();
        }
    }

    private static class_291 get() {
        // The cached buffer is reused unless the check on it fails. Otherwise a new one is built.
        if (buffer != null && !buffer.method_43444()) return buffer;
        try {
            class_289 tess = class_289.method_1348();
            class_287 bb = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1585);
            // Counter-clockwise from the bottom-left corner. UV (0,0) sits at NDC (-1,-1), so v
            // grows with y.
            bb.method_22912(-1f, -1f, 0f).method_22913(0f, 0f);
            bb.method_22912( 1f, -1f, 0f).method_22913(1f, 0f);
            bb.method_22912( 1f,  1f, 0f).method_22913(1f, 1f);
            bb.method_22912(-1f,  1f, 0f).method_22913(0f, 1f);
            class_9801 mesh = bb.method_60794();
            if (mesh == null) return null;
            // buffer is assigned only after the upload succeeds. On failure it is left unchanged
            // and draw skips.
            class_291 vb = new class_291(class_291.class_8555.field_44793);
            vb.method_1353();
            vb.method_1352(mesh);
            class_291.method_1354();
            buffer = vb;
            return vb;
        } catch (Throwable t) {
            CytaDor.LOGGER.error("AS-Outline: création du quad plein écran échouée", t);
            return null;
        }
    }

    /** Libere le buffer ; il est recree au prochain dessin. */
    public static void invalidate() {
        if (buffer != null) {
            try {
                buffer.close();
            } catch (Throwable ignored) {
            }
            // Nulled even if close throws, so the next draw rebuilds the buffer.
            buffer = null;
        }
    }
}
