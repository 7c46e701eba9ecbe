package com.cytador.client.fb;

/** Cible de diagnostic de la silhouette, sans profondeur, pleine résolution. */
public final class DebugSilhouetteFramebuffer extends ManagedTarget {
	/**
	 * The instance is created at class load, but the texture waits for the first target() call.
	 */
	private static final DebugSilhouetteFramebuffer INSTANCE = new DebugSilhouetteFramebuffer();

	private DebugSilhouetteFramebuffer() {
		super("astoutline/silhouette diagnostic", false, false, 1);
	}

	public static DebugSilhouetteFramebuffer get() {
		return INSTANCE;
	}
}
