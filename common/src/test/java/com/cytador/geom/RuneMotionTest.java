/*
 * Tests RuneMotion, whose advance takes a step length, a rise factor and a sway factor and updates
 * the dx, dy, dz offsets. Each test builds two motions from the same seed, so both draw identical
 * numbers and their offsets can be compared exactly.
 */
package com.cytador.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** The rune drift: rise and sway, each scaled by its own setting. */
class RuneMotionTest {

	static RuneMotion motion(long seed) {
		// Same seed, same sequence of draws.
		return new RuneMotion(new Random(seed)::nextFloat);
	}

	@Test
	void withoutSpreadOnlyTheRiseMovesAndItScalesWithItsSign() {
		// GlowEnchantParticle passes minus the rune gravity as the rise.
		RuneMotion up = motion(1), down = motion(1);
		up.advance(1f, 1f, 0f);
		down.advance(1f, -2f, 0f);
		assertEquals(0f, up.dx(), 0f);
		assertEquals(0f, up.dz(), 0f);
		assertTrue(up.dy() > 0f);
		// Rise -2 against rise 1 gives exactly -2 times dy, so dy scales linearly with the rise,
		// sign included.
		assertEquals(-2f * up.dy(), down.dy(), 1e-9f);
	}

	@Test
	void swayScalesWithSpreadAndStaysWithinItsAmplitude() {
		RuneMotion one = motion(2), three = motion(2);
		for (int tick = 0; tick < 200; tick++) {
			one.advance(1f, 0f, 1f);
			three.advance(1f, 0f, 3f);
			assertEquals(3f * one.dx(), three.dx(), 1e-7f);
			assertEquals(3f * one.dz(), three.dz(), 1e-7f);
			// With spread 1 the sway stays within 0.0025 on x and z, and the bob within 0.00125 on
			// y.
			assertTrue(Math.abs(one.dx()) <= 0.0025f && Math.abs(one.dz()) <= 0.0025f);
			assertTrue(Math.abs(one.dy()) <= 0.00125f, "the bob is half the sway");
		}
	}

	@Test
	void aLongStepAdvancesLikeTwoShortOnes() {
		RuneMotion twice = motion(3), once = motion(3);
		twice.advance(1f, 1f, 1f);
		twice.advance(1f, 1f, 1f);
		// One step of 2 must match two steps of 1 within 1e-6, so the offsets do not depend on how
		// the time is split.
		once.advance(2f, 1f, 1f);
		assertEquals(twice.dx(), once.dx(), 1e-6f);
		assertEquals(twice.dy(), once.dy(), 1e-6f);
		assertEquals(twice.dz(), once.dz(), 1e-6f);
	}
}
