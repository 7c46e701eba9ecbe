package com.cytador.geom;

/**
 * HSV colour maths for the enchantment glint and the outline colours.
 * Every value is in [0,1], hue included ([0,1) on output). Pure math, no engine types.
 */
public final class GlintColor {
	private GlintColor() {}

	/** HSV to RGB; returns a fresh {r, g, b} array. */
	public static float[] hsvToRgb(float h, float s, float v) {
		// The floor wrap accepts any hue, negative or above 1. For example h = -0.25 gives 0.75,
		// so hh = 4.5 and the result lands in sector 4.
		float hh = (h - (float) Math.floor(h)) * 6f; // hue wrapped into [0,6)
		// The clamp covers rounding to exactly 6. For h = -1e-9f, h - floor(h) rounds to 1f and hh
		// becomes 6.
		int sector = Math.min(5, (int) hh);
		float f = hh - sector;
		float p = v * (1f - s), q = v * (1f - s * f), t = v * (1f - s * (1f - f));
		return switch (sector) {
			case 0 -> new float[] {v, t, p};
			case 1 -> new float[] {q, v, p};
			case 2 -> new float[] {p, v, t};
			case 3 -> new float[] {p, q, v};
			case 4 -> new float[] {t, p, v};
			default -> new float[] {v, p, q};
		};
	}

	/** RGB to HSV; returns a fresh {h, s, v} array. Greys have hue 0 and saturation 0. */
	public static float[] rgbToHsv(float r, float g, float b) {
		float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
		float d = max - min;
		float h = 0f;
		if (d > 0f) {
			if (max == r) h = (g - b) / d;
			else if (max == g) h = 2f + (b - r) / d;
			else h = 4f + (r - g) / d;
			h /= 6f;
			if (h < 0f) h += 1f;
			if (h >= 1f) h -= 1f;
		}
		// Black (max = 0) gets saturation 0 instead of a division by zero.
		return new float[] {h, max > 0f ? d / max : 0f, max};
	}

	/** One glint pixel: alpha kept, hue turned, saturation scaled, value scaled (past 1 toward white), dark parts lifted. */
	public static int apply(int argb, float saturation, float brightness, float hue, float floor) {
		float[] hsv = rgbToHsv(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f);
		float h = hsv[0] + hue; // 0.5 = the opposite colour; hsvToRgb wraps it
		float s = Math.min(1f, Math.max(0f, hsv[1] * saturation)); // 0 = grey
		float v = Math.max(0f, hsv[2] * brightness);
		// Past 1 the extra light turns to white: value held at 1, saturation divided by the would-be
		// value (plainest choice: continuous at 1, only ever toward white, never quite reaching it).
		if (v > 1f) {
			// For example v = 1.5 and s = 0.6 become v = 1 and s = 0.4.
			s /= v;
			v = 1f;
		}
		// Floor: v -> floor + (1 - floor) * v, after the brightness, so it is the least value a pixel
		// keeps (plainest lift that keeps the gradient; 0 = unchanged).
		float fl = Math.min(1f, Math.max(0f, floor));
		// With floor 0.2 a pixel at v = 0.5 ends at 0.6, and v = 0 ends at 0.2.
		v = fl + (1f - fl) * v;
		float[] rgb = hsvToRgb(h, s, v);
		return (argb & 0xFF000000) | (to8(rgb[0]) << 16) | (to8(rgb[1]) << 8) | to8(rgb[2]);
	}

	/** A [0,1] channel as a rounded 0..255 byte. */
	private static int to8(float c) {
		// The clamp keeps every channel within 0..255, so the shifts in apply() never spill into a
		// neighbouring byte.
		return Math.round(Math.min(1f, Math.max(0f, c)) * 255f);
	}
}
