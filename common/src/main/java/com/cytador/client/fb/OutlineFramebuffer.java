package com.cytador.client.fb;

/**
 * Silhouette du contour : couleur et profondeur, pleine résolution.
 */
public final class OutlineFramebuffer extends ManagedTarget {
	private static OutlineFramebuffer INSTANCE;

	private OutlineFramebuffer() {
		// Color plus depth at window size; clear() and beginPass() reset both.
		super("astoutline/silhouette", true, false, 1);
	}

	public static OutlineFramebuffer get() {
		if (INSTANCE == null) INSTANCE = new OutlineFramebuffer();
		return INSTANCE;
	}

	/** Copie de la profondeur de la scène : désactivée. */
	private static final boolean COPY_WORLD_DEPTH = false;

	/** Ne fait rien : la copie de profondeur depuis la cible principale est désactivée. */
	public void copyDepthFromMain() {}
}
