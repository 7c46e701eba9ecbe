package com.cytador.client.fb;

/** Masque de corps de mob : pleine résolution, avec profondeur. */
public final class MobBodyMaskFramebuffer extends MaskTarget {
	private static MobBodyMaskFramebuffer INSTANCE;

	private MobBodyMaskFramebuffer() {
		// Has depth, so clear() resets depth to 0 and also lowers the content flag.
		super("astoutline/masque corps mob", true, false, 1);
	}

	public static MobBodyMaskFramebuffer get() {
		if (INSTANCE == null) INSTANCE = new MobBodyMaskFramebuffer();
		return INSTANCE;
	}
}
