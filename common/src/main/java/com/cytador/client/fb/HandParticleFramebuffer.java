package com.cytador.client.fb;

/** Particules tenues en main : pleine résolution, sans profondeur, échantillonnage linéaire. */
public final class HandParticleFramebuffer extends ManagedTarget {
	private static HandParticleFramebuffer INSTANCE;

	private HandParticleFramebuffer() {
		// The third argument, true, makes linear() report linear sampling; no depth buffer is
		// allocated.
		super("astoutline/particules en main", false, true, 1);
	}

	public static HandParticleFramebuffer get() {
		if (INSTANCE == null) INSTANCE = new HandParticleFramebuffer();
		return INSTANCE;
	}
}
