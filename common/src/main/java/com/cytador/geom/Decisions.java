package com.cytador.geom;

/**
 * The small yes/no rules the renderer asks at a few fixed points, kept apart from the
 * code that acts on them. Pure logic: no engine types, and no read of OutlineConfig
 * (whose static init reads {@link #toleranceProfondeur()}).
 */
public final class Decisions {
	private Decisions() {}

	/** Farthest distance of the view-depth targets, in blocks (ViewDepthRenderType's MaxDist). */
	private static final float MAX_DIST = 32f;

	/** Largest eye-space translation of a sane first-person arm pose, in blocks (PlayerMaskRenderer's diagnostic). */
	private static final float ARM_REACH = 4f;

	/** Where a Punchy hand rune's eye-space position comes from. */
	public enum RepereRune {
		/** Through the inverse of the ModelView (live under a shader pack, else the captured one). */
		MODELVIEW_VIVANTE,
		/** Recomputed from the captured eye pose. */
		POSE_OEIL,
		/** Left as computed from the anchor matrix. */
		TELLE_QUELLE
	}

	/** Default depth bias of the dilate pass, in depth units normalised over 32 blocks: one block. */
	public static float toleranceProfondeur() {
		// Plainest value: one block of slack, so an item is not cut by the body holding it;
		// 0 would cut on any nearer depth and negative values cut sooner (-1 = as soon as there is alpha).
		return 1f / MAX_DIST;
	}

	/** Whether the player mask takes part in the composite: only when filled, and never in front view. */
	public static boolean masqueJoueurParticipe(boolean masqueRempli, boolean vueDeFace) {
		// In front view the local player goes to the body occluder instead.
		return masqueRempli && !vueDeFace;
	}

	/** Whether the captured arm needs the camera rotation: only on the immediate path, not the deferred one. */
	public static boolean rotationCameraRequisePourBras(boolean differe) {
		return !differe;
	}

	/** Whether a pose's translation {@code n} is aberrant: never finite, or a vanilla first-person arm past 4 blocks. */
	public static boolean poseAberrante(boolean bras, float n, boolean punchy) {
		// The finiteness test comes first because NaN > ARM_REACH is false. Without it, a NaN arm
		// pose would pass the bound and count as sane.
		if (!Float.isFinite(n)) return true;
		// Bodies and the arm under Punchy (drawn from its own world pivot) sit at any distance: no bound.
		return bras && !punchy && n > ARM_REACH;
	}

	/** The frame a Punchy hand rune uses: the live ModelView when live or under a shader pack, else the eye pose when there is one. */
	public static RepereRune repereRune(boolean vivante, boolean shaderPackActif, boolean poseOeilDisponible) {
		// A live ModelView or an active shader pack always wins, whatever the eye-pose
		// availability.
		if (vivante || shaderPackActif) return RepereRune.MODELVIEW_VIVANTE;
		// Without an eye pose, the anchor matrix already holds the captured ModelView: keep it.
		return poseOeilDisponible ? RepereRune.POSE_OEIL : RepereRune.TELLE_QUELLE;
	}
}
