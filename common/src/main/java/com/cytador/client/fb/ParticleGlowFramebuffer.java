package com.cytador.client.fb;

/**
 * Lueur des particules : sans profondeur, échantillonnage linéaire, en résolution
 * réduite d'un facteur {@link #DOWNSCALE}.
 */
public final class ParticleGlowFramebuffer extends ManagedTarget {
	/**
	 * Window width and height are divided by this and rounded down: 1919×1080 gives 959×540.
	 */
	public static final int DOWNSCALE = 2;
	private static ParticleGlowFramebuffer INSTANCE;

	private ParticleGlowFramebuffer() {
		super("astoutline/glow particules", false, true, DOWNSCALE);
	}

	public static ParticleGlowFramebuffer get() {
		if (INSTANCE == null) INSTANCE = new ParticleGlowFramebuffer();
		return INSTANCE;
	}
}
