package com.cytador.geom;

/**
 * A floating drift motion: per-axis sin/cos oscillation plus a gentle rise.
 * The RNG is injected through {@link Rand}.
 */
public final class RuneMotion {
	// Angular speeds per tick (min + random range).
	private static final float SPEED_X_MIN = 0.025f, SPEED_X_RANGE = 0.035f;
	private static final float SPEED_Y_MIN = 0.015f, SPEED_Y_RANGE = 0.025f;  // height, slower
	private static final float SPEED_Z_MIN = 0.025f, SPEED_Z_RANGE = 0.035f;
	// Drift amplitude (blocks) and rise speed.
	private static final float AMPLITUDE_RANGE = 0.0025f;
	private static final float RISE_MIN = 0.0008f, RISE_RANGE = 0.0015f;
	/** Multiplier from elapsed ticks to phase steps. */
	private static final float TICKS_TO_PHASE = 30f;

	private final float speedX, speedY, speedZ, amplitude, riseSpeed;
	private float phaseX, phaseY, phaseZ;
	private float dx, dy, dz;

	/** Random starting phases (0-2π), speeds, amplitude and rise speed. */
	public RuneMotion(Rand r) {
		// 6.283 is about 2π, so starting phases cover a full cycle.
		this.phaseX = r.next() * 6.283f;
		this.phaseY = r.next() * 6.283f;
		this.phaseZ = r.next() * 6.283f;
		this.speedX = SPEED_X_MIN + r.next() * SPEED_X_RANGE;
		this.speedY = SPEED_Y_MIN + r.next() * SPEED_Y_RANGE;
		this.speedZ = SPEED_Z_MIN + r.next() * SPEED_Z_RANGE;
		// Can be 0, giving no drift.
		this.amplitude = r.next() * AMPLITUDE_RANGE;
		this.riseSpeed = RISE_MIN + r.next() * RISE_RANGE;
	}

	/**
	 * Advances by {@code dtTicks}; {@code rise} scales the rise and
	 * {@code spread} scales the drift amplitude.
	 */
	public void advance(float dtTicks, float rise, float spread) {
		// At dtTicks 1, X and Z advance 0.75 to 1.8 rad and Y 0.45 to 1.2 rad.
		float step = dtTicks * TICKS_TO_PHASE;
		phaseX += speedX * step;
		phaseY += speedY * step;
		phaseZ += speedZ * step;
		float a = amplitude * spread;
		// Offsets are recomputed on each call, not accumulated.
		dx = (float) Math.sin(phaseX) * a;
		// The rise term ignores dtTicks: it is the same on every call, however large the step.
		dy = riseSpeed * rise + (float) Math.cos(phaseY) * a * 0.5f; // rise plus half-amplitude bob
		dz = (float) Math.sin(phaseZ) * a;
	}

	public float dx() { return dx; }
	public float dy() { return dy; }
	public float dz() { return dz; }

	/** Source of randomness. */
	@FunctionalInterface
	public interface Rand {
		/**
		 * Expected in [0,1); every range here and QuadSampler's quad pick scale by it.
		 */
		float next();
	}
}
