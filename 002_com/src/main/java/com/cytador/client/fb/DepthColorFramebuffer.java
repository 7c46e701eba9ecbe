package com.cytador.client.fb;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;

/**
 * FBO couleur du mode Depth, fond transparent, filtrage au plus proche.
 */
public final class DepthColorFramebuffer {
    private static DepthColorFramebuffer INSTANCE;

    private final class_276 target;

    private DepthColorFramebuffer(int w, int h) {
        // Target couleur seul, sans attachement de profondeur.
        this.target = new class_6367(w, h, false, class_310.field_1703);
        // Clears to fully transparent black, so pixels that are never drawn keep alpha 0.
        this.target.method_1236(0.0F, 0.0F, 0.0F, 0.0F);
        this.target.method_58226(GL11.GL_NEAREST);
    }

    /** Instance unique, creee au premier appel avec la taille donnee. */
    public static DepthColorFramebuffer get(int w, int h) {
        // The size is used only on the first call. Later sizes are ignored and the target is not
        // resized here.
        if (INSTANCE == null) INSTANCE = new DepthColorFramebuffer(w, h);
        return INSTANCE;
    }

    public class_276 getTarget() {
        return target;
    }
}
