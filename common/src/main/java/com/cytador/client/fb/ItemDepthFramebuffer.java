/*
 * Gives one shared full-resolution item target, built on the first get(), that carries a depth
 * texture.
 */
package com.cytador.client.fb;

/** Profondeur des items, avec tampon de profondeur. */
public final class ItemDepthFramebuffer extends ManagedTarget {
	private static ItemDepthFramebuffer INSTANCE;

	private ItemDepthFramebuffer() {
		// With depth on, clear() and beginPass() reset depth to 0.0 along with transparent colour.
		super("astoutline/profondeur item", true, false, 1);
	}

	public static ItemDepthFramebuffer get() {
		if (INSTANCE == null) INSTANCE = new ItemDepthFramebuffer();
		return INSTANCE;
	}
}
