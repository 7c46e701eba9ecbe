package com.cytador.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** HSV maths and one glint pixel; apply's rules are the Glint tab tooltips of OutlineConfigScreen. */
class GlintColorTest {

	/** One pixel through apply (saturation, brightness, hue, floor). */
	static int glint(int argb, float sat, float bright, float hue, float floor) {
		return GlintColor.apply(argb, sat, bright, hue, floor);
	}

	/** Each colour channel within one step of the expected one, alpha exact. */
	static void assertArgb(int expected, int actual) {
		// The unsigned shift makes alpha 0x80 read as 128 rather than as a negative number.
		assertEquals(expected >>> 24, actual >>> 24, "alpha");
		// Shifts 0, 8 and 16 cover blue, green and red; the delta of 1 absorbs float rounding.
		for (int sh = 0; sh <= 16; sh += 8)
			assertEquals((expected >> sh) & 0xFF, (actual >> sh) & 0xFF, 1, "channel at bit " + sh);
	}

	static int r(int c) { return (c >> 16) & 0xFF; }
	static int g(int c) { return (c >> 8) & 0xFF; }
	static int b(int c) { return c & 0xFF; }

	@Test
	void hueAnchorsAndWrap() {
		// Hue is a fraction of a turn: red at 0, green at 1/3, blue at 2/3, and 1 wraps back to
		// red.
		assertArrayEquals(new float[] {1, 0, 0}, GlintColor.hsvToRgb(0f, 1f, 1f), 1e-6f);
		assertArrayEquals(new float[] {0, 1, 0}, GlintColor.hsvToRgb(1f / 3f, 1f, 1f), 1e-5f);
		assertArrayEquals(new float[] {0, 0, 1}, GlintColor.hsvToRgb(2f / 3f, 1f, 1f), 1e-5f);
		assertArrayEquals(new float[] {1, 0, 0}, GlintColor.hsvToRgb(1f, 1f, 1f), 1e-6f);
		// A grey has no hue and no saturation; only its value, 0.5, survives.
		assertArrayEquals(new float[] {0, 0, 0.5f}, GlintColor.rgbToHsv(0.5f, 0.5f, 0.5f), 1e-6f);
	}

	@Test
	void rgbHsvRoundTrip() {
		float[][] colours = {{1, 0, 0}, {1, 1, 0}, {0, 1, 1}, {1, 0, 1}, {0.2f, 0.7f, 0.4f},
				{0.9f, 0.3f, 0.35f}, {0.05f, 0.02f, 0.6f}, {0.5f, 0.5f, 0.5f}, {0, 0, 0}};
		for (float[] c : colours) {
			float[] hsv = GlintColor.rgbToHsv(c[0], c[1], c[2]);
			// rgbToHsv keeps hue in [0,1) and saturation and value in [0,1], black included.
			assertTrue(hsv[0] >= 0f && hsv[0] < 1f && hsv[1] >= 0f && hsv[1] <= 1f && hsv[2] >= 0f && hsv[2] <= 1f);
			assertArrayEquals(c, GlintColor.hsvToRgb(hsv[0], hsv[1], hsv[2]), 1e-5f);
		}
		// Callers write into the result (ChameleonColor): every call hands out a fresh array.
		assertNotSame(GlintColor.rgbToHsv(1, 0, 0), GlintColor.rgbToHsv(1, 0, 0));
		assertNotSame(GlintColor.hsvToRgb(0, 1, 1), GlintColor.hsvToRgb(0, 1, 1));
	}

	@Test
	void neutralSettingsKeepThePixelAndAlphaIsAlwaysKept() {
		// Saturation 1, brightness 1, hue 0 and floor 0 are neutral: the pixel comes back bit for
		// bit, alpha 0x80 included.
		assertEquals(0x80336699, glint(0x80336699, 1f, 1f, 0f, 0f));
		// Alpha passes through untouched under extreme settings, both at 0x00 and at 0xFF.
		assertEquals(0x00, glint(0x00FF0000, 0f, 4f, 0.5f, 0.7f) >>> 24);
		assertEquals(0xFF, glint(0xFF000000, 0f, 4f, 0.5f, 0.7f) >>> 24);
	}

	@Test
	void hueShiftTurnsTheColour() {
		// "0.5 gives the opposite colour."
		assertEquals(0xFF00FFFF, glint(0xFFFF0000, 1f, 1f, 0.5f, 0f));
		// A turn, not an inversion: a third of a turn takes red to green.
		assertEquals(0xFF00FF00, glint(0xFFFF0000, 1f, 1f, 1f / 3f, 0f));
	}

	@Test
	void saturationScalesTheColourfulness() {
		// "0 = grey, 1.5 = as far as the texture goes."
		int grey = glint(0xFFCC3300, 0f, 1f, 0f, 0f);
		assertEquals(r(grey), g(grey));
		assertEquals(g(grey), b(grey));
		// Desaturating keeps the HSV value, the largest channel 0xCC, so 0xCC3300 becomes
		// 0xCCCCCC.
		assertEquals(0xCC, r(grey), "grey keeps the value");
		int half = glint(0xFFCC0000, 0.5f, 1f, 0f, 0f);
		// 0xCC0000 at half saturation: value 0.8, saturation 0.5, so green and blue become 0.8 x
		// (1 - 0.5) = 0.4, about 0x66.
		assertEquals(0x66, g(half), 1);
		assertEquals(0xFFCC0000, glint(0xFFCC0000, 1.5f, 1f, 0f, 0f), "a full colour cannot get fuller");
	}

	@Test
	void brightnessIsLinearUpToFullThenGoesTowardWhite() {
		// Below full, brightness 2 simply doubles the value: 0x40 becomes 0x80.
		assertArgb(0xFF800000, glint(0xFF400000, 1f, 2f, 0f, 0f));
		// Twice past full: value held at 1, half the saturation left.
		assertArgb(0xFFFF8080, glint(0xFF800000, 1f, 4f, 0f, 0f));
		int prev = 0;
		// Each further doubling keeps red at 0xFF and must raise green and blue, kept equal,
		// toward white.
		for (float bright = 4f; bright <= 64f; bright *= 2f) {
			int c = glint(0xFF800000, 1f, bright, 0f, 0f);
			assertEquals(0xFF, r(c));
			assertTrue(g(c) > prev && g(c) == b(c), "toward white at " + bright);
			prev = g(c);
		}
	}

	@Test
	void floorIsTheLeastValueAnyPixelKeeps() {
		// "Lifts the dark parts of the glint texture so it never fully fades out. 0 = vanilla."
		assertArgb(0xFF808080, glint(0xFF000000, 1f, 0.5f, 0f, 0.5f));
		assertEquals(0xFFFFFFFF, glint(0xFFFFFFFF, 1f, 1f, 0f, 0.5f));
		int lifted = glint(0xFF330000, 1f, 1f, 0f, 0.5f);
		// The value 0x33 = 0.2 is mapped into [floor, 1]: 0.5 + 0.2 x 0.5 = 0.6, that is 0x99.
		assertEquals(0x99, r(lifted), 1, "0.2 lifted to 0.6");
	}
}
