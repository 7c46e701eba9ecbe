package com.cytador.client.fb;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Minecraft;

/**
 * Framebuffer offscreen sans profondeur, de couleur de clear (0,0,0,0) et filtré en
 * NEAREST. Une seule instance, créée à la taille du premier appel à {@link #get}.
 */
public final class DepthColorFramebuffer {

    private static DepthColorFramebuffer INSTANCE;

    private final RenderTarget target;

    private DepthColorFramebuffer(int w, int h) {
        // false: no depth attachment.
        this.target = new TextureTarget(w, h, false, Minecraft.ON_OSX);
        this.target.setClearColor(0f, 0f, 0f, 0f);
        this.target.setFilterMode(9728); // NEAREST
    }

    public static DepthColorFramebuffer get(int w, int h) {
        // w and h count only on the first call. Later calls with another size get the target at
        // its original size.
        if (INSTANCE == null) INSTANCE = new DepthColorFramebuffer(w, h);
        return INSTANCE;
    }

    public RenderTarget getTarget() { return this.target; }
}
