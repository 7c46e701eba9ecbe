package com.cytador.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytador.geom.Decisions.RepereRune;

import org.junit.jupiter.api.Test;

/** Each rule of Decisions, with the reason its call site gives. */
class DecisionsTest {

	/**
	 * toleranceProfondeur is a fraction of 32 blocks; times 32 it must be exactly one block, that
	 * is 1/32 = 0.03125.
	 */
	@Test
	void depthToleranceIsOneBlockOnTheThirtyTwoBlockScale() {
		// OutlineCommand: depthbias is "normalised over 32 blocks; -1 = cut as soon as there is alpha",
		// so the default is a small positive slack, not a cut.
		assertEquals(1f, Decisions.toleranceProfondeur() * 32f, 1e-6f);
	}

	@Test
	void playerMaskTakesPartOnlyWhenFilledAndNotInFrontView() {
		// The first flag is whether the mask holds anything, the second whether the view is the
		// front one; only filled-and-not-front takes part.
		assertTrue(Decisions.masqueJoueurParticipe(true, false));
		assertFalse(Decisions.masqueJoueurParticipe(false, false), "an empty mask hides nothing");
		// Front view: the local player goes to the body occluder instead.
		assertFalse(Decisions.masqueJoueurParticipe(true, true));
	}

	@Test
	void armNeedsTheCameraRotationOnlyOnTheImmediatePath() {
		// PlayerMaskRenderer counts the rotated branch as "sansShaders", the other as "shaders" (deferred).
		assertTrue(Decisions.rotationCameraRequisePourBras(false));
		// true selects the shader (deferred) path, which must not apply the camera rotation.
		assertFalse(Decisions.rotationCameraRequisePourBras(true));
	}

	@Test
	void aberrantPoses() {
		// Never finite: aberrant on every path.
		for (boolean bras : new boolean[] {true, false})
			for (boolean punchy : new boolean[] {true, false}) {
				// NaN and infinity are rejected for every combination of the arm flag and the
				// Punchy flag.
				assertTrue(Decisions.poseAberrante(bras, Float.NaN, punchy));
				assertTrue(Decisions.poseAberrante(bras, Float.POSITIVE_INFINITY, punchy));
			}
		// The vanilla first-person arm stays within 4 blocks of the eye (the diagnostic's bound).
		assertFalse(Decisions.poseAberrante(true, 3.9f, false));
		// The arm bound lies between 3.9 and 4.1 blocks; the test pins it only to that range.
		assertTrue(Decisions.poseAberrante(true, 4.1f, false));
		// Bodies (mobs, the local player in third person) and Punchy's arm sit at any distance.
		assertFalse(Decisions.poseAberrante(false, 40f, false));
		// With the Punchy flag set, even the arm may sit 40 blocks away.
		assertFalse(Decisions.poseAberrante(true, 40f, true));
	}

	@Test
	void runeFrame() {
		// "Live ModelView under a shader pack or without a capture, otherwise the one captured at draw time."
		assertEquals(RepereRune.MODELVIEW_VIVANTE, Decisions.repereRune(true, false, true));
		// Either of the first two flags picks the live ModelView, as long as the third one is set.
		assertEquals(RepereRune.MODELVIEW_VIVANTE, Decisions.repereRune(false, true, true));
		// Only with both of the first two flags clear and the third set is the eye pose used.
		assertEquals(RepereRune.POSE_OEIL, Decisions.repereRune(false, false, true));
		// Never the eye pose when there is none.
		for (boolean vivante : new boolean[] {true, false})
			for (boolean pack : new boolean[] {true, false})
				assertNotEquals(RepereRune.POSE_OEIL, Decisions.repereRune(vivante, pack, false));
		// With all three flags clear, the frame is used as it stands.
		assertEquals(RepereRune.TELLE_QUELLE, Decisions.repereRune(false, false, false));
	}
}
