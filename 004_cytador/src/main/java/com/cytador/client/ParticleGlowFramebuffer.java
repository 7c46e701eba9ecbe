package com.cytador.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlConst;

import net.minecraft.client.Minecraft;

/**
 * Reduced-resolution offscreen buffer (no depth attachment) that the glow
 * compositor re-renders the glow embers into before blurring. Follows the
 * window size.
 */
public final class ParticleGlowFramebuffer {
	/** Divisor applied to the window width and height. */
	public static final int DOWNSCALE = 2;

	private final RenderTarget target;
	/**
	 * Created lazily on the first get() and never released afterwards.
	 */
	private static ParticleGlowFramebuffer INSTANCE;

	private ParticleGlowFramebuffer() {
		Minecraft mc = Minecraft.getInstance();
		// Integer division, then clamped to at least 1. A 1921×1 window gives 960×1 rather than
		// 960×0.
		int w = Math.max(1, mc.getWindow().getWidth() / DOWNSCALE);
		int h = Math.max(1, mc.getWindow().getHeight() / DOWNSCALE);
		// The false argument means no depth attachment is created.
		this.target = new TextureTarget(w, h, false, Minecraft.ON_OSX);
		// Transparent clear + linear filtering (smooth upsample when composited).
		this.target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
		this.target.setFilterMode(GlConst.GL_LINEAR);
		ensureSized();
	}

	public static ParticleGlowFramebuffer get() {
		if (INSTANCE == null) {
			INSTANCE = new ParticleGlowFramebuffer();
		}
		return INSTANCE;
	}

	/**
	 * Every access re-checks the window size first, so callers never get a target left at an old
	 * size after a resize.
	 */
	public RenderTarget getTarget() {
		ensureSized();
		return target;
	}

	/** Clears this target to transparent black and binds it for writing. */
	public void clearAndBind() {
		ensureSized();
		target.clear(Minecraft.ON_OSX);
		target.bindWrite(false);
	}

	private void ensureSized() {
		Minecraft mc = Minecraft.getInstance();
		int w = Math.max(1, mc.getWindow().getWidth() / DOWNSCALE);
		int h = Math.max(1, mc.getWindow().getHeight() / DOWNSCALE);
		if (target.width != w || target.height != h) {
			target.resize(w, h, Minecraft.ON_OSX);
		}
	}
}
