package com.cytador.geom;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Area-proportional sampling across an element's quads: uniform over the
 * surface, not uniform per quad — pick a quad with probability area/total,
 * then one bilinear point in it.
 *
 * <p>Alpha-textured quads ({@code quad.tex()}) -> rejection: if the
 * interpolated UV is transparent (via {@link AlphaSource}), try another
 * point (bounded tries).
 */
public final class QuadSampler {
	private QuadSampler() {}

	/** Number of tries. The LAST try is accepted even if transparent. */
	private static final int MAX_TRIES = 8;

	/** Minimum total area; below it nothing is sampled. */
	private static final float DEGENERATE = 1e-9f;

	/** Cumulative areas per quad list, keyed by identity. Cleared when it
	 *  grows past MAX_AREAS. */
	private static final Map<List<Occupancy.Quad>, float[]> AREAS = new IdentityHashMap<>();
	private static final int MAX_AREAS = 256;

	/** Drops the cached area tables. */
	public static void clearCache() { AREAS.clear(); }

	/**
	 * Draws a surface point into {@code out} (x, y, z).
	 *
	 * @param quads quad list
	 * @param alpha alpha cull; {@code null} or {@link AlphaSource#NONE} for no cull
	 * @return false if no usable quad
	 */
	public static boolean sample(List<Occupancy.Quad> quads, AlphaSource alpha,
			RuneMotion.Rand rng, float[] out) {
		if (quads == null || quads.isEmpty() || out == null || out.length < 3) return false;
		// Keyed by list identity: a list mutated after its first sample keeps stale areas, and an
		// equal new list recomputes.
		float[] cumul = AREAS.get(quads);
		if (cumul == null) {
			// The whole cache is wiped once it holds more than MAX_AREAS lists.
			if (AREAS.size() > MAX_AREAS) AREAS.clear();
			cumul = cumulAires(quads);
			AREAS.put(quads, cumul);
		}
		float total = cumul.length == 0 ? 0f : cumul[cumul.length - 1];
		// Also false when every quad is null or has under 12 floats.
		if (total < DEGENERATE) return false;
		for (int essai = 0; essai < MAX_TRIES; essai++) {
			// rng.next() must lie in [0,1) so the target falls in [0,total).
			int idx = choisir(cumul, rng.next() * total);
			Occupancy.Quad q = quads.get(idx);
			float[] p = q.p();
			if (p == null || p.length < 12) continue; // bad quad, another one
			float a = rng.next(), b = rng.next(); // bilinear coordinates A,B
			// Transparent UV -> another point. The LAST try passes regardless.
			if (essai < MAX_TRIES - 1 && p.length >= 20 && !opaque(alpha, q, p, a, b)) continue;
			out[0] = bilin(p, 0, a, b); // x
			out[1] = bilin(p, 4, a, b); // y
			out[2] = bilin(p, 8, a, b); // z
			return true;
		}
		return false; // every try hit an unusable quad
	}

	private static boolean opaque(AlphaSource alpha, Occupancy.Quad q, float[] p, float a, float b) {
		if (alpha == null) return true; // no source, no cull
		AlphaSource.Mask mask = alpha.of(q.tex());
		if (mask == null) return true; // opaque texture, free pass
		// UV components at +12 (u) and +16 (v), same layout as Occupancy.Quad.
		return mask.at(bilin(p, 12, a, b), bilin(p, 16, a, b));
	}

	/** Bilinear interpolation: {@code a} along edges 0-1 and 3-2, {@code b} between them. */
	private static float bilin(float[] p, int off, float a, float b) {
		// Uniform a and b give uniformly spread points only on parallelogram quads.
		float bas = p[off] + (p[off + 1] - p[off]) * a;
		float haut = p[off + 3] + (p[off + 2] - p[off + 3]) * a;
		return bas + (haut - bas) * b;
	}

	/** Cumulative areas (fan 0-1-2 + 0-2-3). */
	private static float[] cumulAires(List<Occupancy.Quad> quads) {
		float[] c = new float[quads.size()];
		float somme = 0f;
		for (int i = 0; i < quads.size(); i++) {
			Occupancy.Quad q = quads.get(i);
			float[] p = q == null ? null : q.p();
			if (p != null && p.length >= 12) somme += aire(p);
			c[i] = somme;
		}
		return c;
	}

	private static float aire(float[] p) {
		// Split into triangles 0-1-2 and 0-2-3; a unit square gives 0.5 + 0.5 = 1.
		return aireTri(p, 0, 1, 2) + aireTri(p, 0, 2, 3);
	}

	private static float aireTri(float[] p, int i, int j, int k) {
		float ux = p[j] - p[i], uy = p[4 + j] - p[4 + i], uz = p[8 + j] - p[8 + i];
		float vx = p[k] - p[i], vy = p[4 + k] - p[4 + i], vz = p[8 + k] - p[8 + i];
		float cx = uy * vz - uz * vy;
		float cy = uz * vx - ux * vz;
		float cz = ux * vy - uy * vx;
		return 0.5f * (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
	}

	/** First index where {@code cumul[i] >= cible} (binary search; cible in [0,total)). */
	private static int choisir(float[] cumul, float cible) {
		// Example: cumul [1,3,6] with cible 2.5 gives index 1. A zero-area quad repeats the
		// previous sum, so it is picked only when it is first and cible is exactly 0.
		int lo = 0, hi = cumul.length - 1;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (cumul[mid] < cible) lo = mid + 1; else hi = mid;
		}
		return lo;
	}
}
