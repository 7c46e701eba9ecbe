/*
 * Holds one lazily created, colour-only render target at half the window size, cleared to
 * transparent black and sampled with linear filtering. Every access through getTarget or
 * clearAndBind first checks the window size and resizes the target when it has changed.
 */
package com.cytador.client.fb;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL30;

public final class ParticleGlowBlurFramebuffer {

    private static ParticleGlowBlurFramebuffer INSTANCE;

    private final RenderTarget target;

    private ParticleGlowBlurFramebuffer() {
        Minecraft mc = Minecraft.getInstance();
        // Integer halving floored at 1: a 1920x1080 window gives 960x540, and a 1-pixel side gives
        // 1 instead of 0.
        int w = Math.max(1, mc.getWindow().getWidth() / 2);
        int h = Math.max(1, mc.getWindow().getHeight() / 2);
        this.target = new TextureTarget(w, h, false, Minecraft.ON_OSX);
        this.target.setClearColor(0f, 0f, 0f, 0f);
        this.target.setFilterMode(GL30.GL_LINEAR);
        ensureSized();
    }

    public static ParticleGlowBlurFramebuffer get() {
        if (INSTANCE == null) INSTANCE = new ParticleGlowBlurFramebuffer();
        return INSTANCE;
    }

    public RenderTarget getTarget() {
        ensureSized();
        return target;
    }

    public void clearAndBind() {
        ensureSized();
        // Clears before binding so the pass draws onto transparent black.
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(false);
    }

    private void ensureSized() {
        Minecraft mc = Minecraft.getInstance();
        int w = Math.max(1, mc.getWindow().getWidth() / 2);
        int h = Math.max(1, mc.getWindow().getHeight() / 2);
        if (target.width != w || target.height != h) {
            target.resize(w, h, Minecraft.ON_OSX);
        }
    }
}
