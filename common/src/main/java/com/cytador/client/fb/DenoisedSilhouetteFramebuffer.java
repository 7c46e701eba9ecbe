/*
 * Gives one shared full-resolution target for the denoised silhouette; get() builds it on the
 * first call, and its texture is only allocated later, by target().
 */
package com.cytador.client.fb;

/** Silhouette débruitée, pleine résolution, sans profondeur. */
public final class DenoisedSilhouetteFramebuffer extends ManagedTarget {
	private static DenoisedSilhouetteFramebuffer INSTANCE;

	private DenoisedSilhouetteFramebuffer() {
		super("astoutline/silhouette debruitee", false, false, 1);
	}

	public static DenoisedSilhouetteFramebuffer get() {
		if (INSTANCE == null) INSTANCE = new DenoisedSilhouetteFramebuffer();
		return INSTANCE;
	}
}
