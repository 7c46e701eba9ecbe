/*
 * Gives one shared colour-only, full-resolution target, built on the first get(), that reaches the
 * screen later through composite.
 */
package com.cytador.client.fb;

/** Tampon intermédiaire avant composite sur le principal. */
public final class IntermediateFramebuffer extends ManagedTarget {
	private static IntermediateFramebuffer INSTANCE;

	private IntermediateFramebuffer() {
		// With depth off, depthView() returns null and clears touch only colour.
		super("astoutline/intermediaire", false, false, 1);
	}

	public static IntermediateFramebuffer get() {
		if (INSTANCE == null) INSTANCE = new IntermediateFramebuffer();
		return INSTANCE;
	}
}
