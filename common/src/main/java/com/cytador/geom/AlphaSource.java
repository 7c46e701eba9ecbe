package com.cytador.geom;

/**
 * Exposes a texture's alpha channel so quads can be solidity-rasterized:
 * a point of a quad counts only if the texel there is opaque.
 */
@FunctionalInterface
public interface AlphaSource {
	/** The null source: every texel is opaque (no masking). */
	AlphaSource NONE = texture -> null;

	/** Opacity lookup for one texture; {@code null} means "always opaque". */
	Mask of(String texture);

	@FunctionalInterface
	interface Mask {
		/**
		 * True where the texel at this interpolated UV is opaque; points where it is false are
		 * dropped.
		 */
		boolean at(float u, float v);
	}
}
