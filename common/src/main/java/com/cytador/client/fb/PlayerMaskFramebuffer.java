/*
 * Gives one shared player mask, built on the first get(); clear() drops its filled flag until
 * markFilled() is called.
 */
package com.cytador.client.fb;

/** Masque du joueur : pleine résolution, sans profondeur. */
public final class PlayerMaskFramebuffer extends MaskTarget {
	private static PlayerMaskFramebuffer INSTANCE;

	private PlayerMaskFramebuffer() {
		// With depth off, depthView() returns null.
		super("astoutline/masque joueur", false, false, 1);
	}

	public static PlayerMaskFramebuffer get() {
		if (INSTANCE == null) INSTANCE = new PlayerMaskFramebuffer();
		return INSTANCE;
	}
}
