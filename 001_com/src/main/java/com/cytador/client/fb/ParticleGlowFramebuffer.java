/*
 * Lazily creates and reuses one colour-only render target, downscaled from the window by
 * DOWNSCALE, cleared to transparent black and read with linear filtering. getTarget and
 * clearAndBind both recheck the window size first, so callers get a target matching the current
 * window.
 */
package com.cytador.client.fb;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL30;

public final class ParticleGlowFramebuffer {

    /**
     * Window-to-target size divisor; 2 halves each side.
     */
    public static final int DOWNSCALE = 2;

    private static ParticleGlowFramebuffer INSTANCE;

    private final RenderTarget target;

    private ParticleGlowFramebuffer() {
        Minecraft mc = Minecraft.getInstance();
        // With DOWNSCALE at 2, a 2560x1440 window gives 1280x720; the max keeps a side at 1 when
        // the division yields 0.
        int w = Math.max(1, mc.getWindow().getWidth()  / DOWNSCALE);
        int h = Math.max(1, mc.getWindow().getHeight() / DOWNSCALE);
        // colour buffer only, no depth attachment
        this.target = new TextureTarget(w, h, false, Minecraft.ON_OSX);
        this.target.setClearColor(0f, 0f, 0f, 0f);
        this.target.setFilterMode(GL30.GL_LINEAR);
        ensureSized();
    }

    public static ParticleGlowFramebuffer get() {
        if (INSTANCE == null) INSTANCE = new ParticleGlowFramebuffer();
        return INSTANCE;
    }

    public RenderTarget getTarget() {
        ensureSized();
        return target;
    }

    public void clearAndBind() {
        ensureSized();
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(false);
    }

    private void ensureSized() {
        Minecraft mc = Minecraft.getInstance();
        int w = Math.max(1, mc.getWindow().getWidth()  / DOWNSCALE);
        int h = Math.max(1, mc.getWindow().getHeight() / DOWNSCALE);
        if (target.width != w || target.height != h) {
            target.resize(w, h, Minecraft.ON_OSX);
        }
    }
}
