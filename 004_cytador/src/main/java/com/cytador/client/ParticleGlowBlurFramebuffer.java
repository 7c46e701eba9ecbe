/*
 * Holds one colour-only, linearly filtered texture target at half the window size. get() creates
 * it lazily, and every access resizes it to follow the window. A 1920×1080 window gives 960×540,
 * and neither dimension drops below 1.
 */
package com.cytador.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

/**
 * Half-resolution render target (singleton), kept at half the window size.
 */
public final class ParticleGlowBlurFramebuffer {

    private static ParticleGlowBlurFramebuffer INSTANCE;
    private final RenderTarget target;

    private ParticleGlowBlurFramebuffer() {
        Minecraft mc = Minecraft.getInstance();
        int w = Math.max(1, mc.getWindow().getWidth() / 2);
        int h = Math.max(1, mc.getWindow().getHeight() / 2);
        this.target = new TextureTarget(w, h, false, Minecraft.ON_OSX);
        this.target.setClearColor(0f, 0f, 0f, 0f);
        this.target.setFilterMode(GL11.GL_LINEAR);
        this.ensureSized();
    }

    public static ParticleGlowBlurFramebuffer get() {
        if (INSTANCE == null) INSTANCE = new ParticleGlowBlurFramebuffer();
        return INSTANCE;
    }

    public RenderTarget getTarget() {
        this.ensureSized();
        return this.target;
    }

    /**
     * Clears to transparent black, then binds for writing without setting the viewport, so the
     * caller must set a viewport that matches the half-size target.
     */
    public void clearAndBind() {
        this.ensureSized();
        this.target.clear(Minecraft.ON_OSX);
        this.target.bindWrite(false);
    }

    private void ensureSized() {
        Minecraft mc = Minecraft.getInstance();
        int w = Math.max(1, mc.getWindow().getWidth() / 2);
        int h = Math.max(1, mc.getWindow().getHeight() / 2);
        if (this.target.width != w || this.target.height != h) {
            this.target.resize(w, h, Minecraft.ON_OSX);
        }
    }
}
