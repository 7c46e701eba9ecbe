package com.cytador.client.fb;

/** Demi-résolution, échantillonnage linéaire : flou de la lueur des particules. */
public final class ParticleGlowBlurFramebuffer extends ManagedTarget {
	private static ParticleGlowBlurFramebuffer INSTANCE;

	private ParticleGlowBlurFramebuffer() {
		// Downscale 2 halves each side, so a 1920×1080 window gives 960×540.
		super("astoutline/flou glow particules", false, true, 2);
	}

	public static ParticleGlowBlurFramebuffer get() {
		if (INSTANCE == null) INSTANCE = new ParticleGlowBlurFramebuffer();
		return INSTANCE;
	}
}
