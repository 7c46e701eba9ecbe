package com.cytador.geom;

import java.util.Arrays;
import java.util.List;

/**
 * Rasterizes an element's quads into a boolean solidity grid on its
 * flat plane: a cell is solid iff some quad covers it AND its texture
 * alpha there is opaque. Pure math, no engine types.
 */
public final class Occupancy {
	private Occupancy() {}

	/** One emitted quad: p = [x0..x3, y0..y3, z0..z3] then [u0..u3, v0..v3],
	 *  plus the texture whose alpha gates it. */
	public record Quad(float[] p, String tex) {}

	/** Grid resolution along the smaller edge of the plane. */
	public static final int GRID = 32;

	/** Ceiling on the grid's cell count (w*h). */
	private static final int MAX_CELLS = 8192;

	/**
	 * Solidity grid on the plane. {@code solid[gy*w+gx]}: cells where the
	 * surface exists. {@code wMin/wMax[gy*w+gx]}: the min/max depth (along
	 * the flat axis) of solid quads over that cell.
	 */
	public record Result(
		boolean[] solid, float[] wMin, float[] wMax, int w, int h,
		float x0, float y0, float spanX, float spanY,
		/** Depth range along the flat axis over all quads */
		float z1, float z2,
		/** The flat (depth) axis (0=X, 1=Y, 2=Z) */
		int flatAxis
	) {}

	/**
	 * @param alpha texture opacity; {@link AlphaSource#NONE} to ignore alpha
	 *              (every covered cell then counts as solid)
	 */
	public static Result fromQuads(List<Quad> quads, AlphaSource alpha) {
		// Returns null for no quads, for a degenerate plane and when nothing ends up solid, so
		// callers must handle all three.
		if (quads == null || quads.isEmpty()) return null;
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
		for (Quad qd : quads) {
			float[] pp = qd.p();
			for (int i = 0; i < 4; i++) {
				float px = pp[i], py = pp[4 + i], pz = pp[8 + i];
				if (px < minX) minX = px;
				if (px > maxX) maxX = px;
				if (py < minY) minY = py;
				if (py > maxY) maxY = py;
				if (pz < minZ) minZ = pz;
				if (pz > maxZ) maxZ = pz;
			}
		}
		float eX = maxX - minX, eY = maxY - minY, eZ = maxZ - minZ;
		// Flat axis: the SMALLEST extent (ties -> Y, then Z)
		int flatAxis = 2;
		// Y wins any tie it is part of, X only when strictly smallest, otherwise Z, so an X/Z tie
		// goes to Z.
		if (eY <= eX && eY <= eZ) flatAxis = 1;
		else if (eX < eY && eX < eZ) flatAxis = 0;
		float gMinU, gMinV, gMinW, spanGX, spanGY, dominant;
		// Grid axes per flat axis: Z gives (X,Y), Y gives (X,Z), X gives (Y,Z). rasterize picks u
		// and v the same way, so change both together.
		if (flatAxis == 2) {
			gMinU = minX; gMinV = minY; gMinW = minZ;
			spanGX = eX; spanGY = eY; dominant = eZ;
		} else if (flatAxis == 1) {
			gMinU = minX; gMinV = minZ; gMinW = minY;
			spanGX = eX; spanGY = eZ; dominant = eY;
		} else {
			gMinU = minY; gMinV = minZ; gMinW = minX;
			spanGX = eY; spanGY = eZ; dominant = eX;
		}
		// Written negated so NaN spans are rejected too.
		if (!(spanGX > 1e-5f && spanGY > 1e-5f)) return null; // flat / degenerate
		// Uniform square cell (smallest edge / GRID) to preserve the aspect
		// ratio; the w*h count is capped at MAX_CELLS.
		float cell = Math.min(spanGX, spanGY) / GRID;
		// Example: spans 2 by 0.5 give cell 0.015625 and a 128x32 grid, with at least 2 cells per
		// side.
		int w = Math.max(2, Math.round(spanGX / cell));
		int h = Math.max(2, Math.round(spanGY / cell));
		// The long product avoids int overflow for extreme aspect ratios.
		if ((long) w * h > MAX_CELLS) {
			// Both sides shrink by the same factor to keep the aspect: 512x32 becomes 362x23 =
			// 8326, so the cap holds only up to rounding.
			float shrink = (float) Math.sqrt((double) w * h / MAX_CELLS);
			w = Math.max(2, Math.round(w / shrink));
			h = Math.max(2, Math.round(h / shrink));
		}
		boolean[] solid = new boolean[w * h];
		float[] wMin = new float[w * h], wMax = new float[w * h];
		// Sentinels let the first solid quad set a cell's range; cells never marked solid keep
		// them.
		java.util.Arrays.fill(wMin, Float.MAX_VALUE);
		java.util.Arrays.fill(wMax, -Float.MAX_VALUE);
		boolean any = false;
		for (Quad qd : quads) {
			any |= rasterize(solid, wMin, wMax, w, h, qd, flatAxis,
				gMinU, gMinV, spanGX, spanGY, alpha);
		}
		if (!any) return null; // fully transparent art
		// Pad the depth ranges slightly on every solid cell and overall.
		float d = 0.00125f;
		for (int i = 0; i < solid.length; i++)
			if (solid[i]) { wMin[i] -= d; wMax[i] += d; }
		return new Result(solid, wMin, wMax, w, h, gMinU, gMinV,
			spanGX, spanGY, gMinW - d, gMinW + dominant + d, flatAxis);
	}

	/** Rasterizes one quad into the cells it covers, and widens each covered
	 *  cell's depth range by the quad's depth extent. Returns true if it
	 *  covered at least one cell. */
	private static boolean rasterize(boolean[] solid, float[] wMin, float[] wMax, int w, int h, Quad qd,
			int flatAxis, float minU, float minV, float spanGX, float spanGY,
			AlphaSource alpha) {
		float[] q = qd.p();
		// The 2D grid coordinates of the quad's 4 corners, and its depth extent.
		float[] xs = new float[4], ys = new float[4];
		float qMin = Float.MAX_VALUE, qMax = -Float.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			float wq = flatAxis == 0 ? q[i] : (flatAxis == 1 ? q[4 + i] : q[8 + i]);
			if (wq < qMin) qMin = wq;
			if (wq > qMax) qMax = wq;
			float u = flatAxis == 0 ? q[4 + i] : q[i];
			float v = flatAxis == 2 ? q[4 + i] : q[8 + i];
			xs[i] = (u - minU) / spanGX;
			// v is flipped, so row 0 is the top (largest v) of the plane.
			ys[i] = 1f - (v - minV) / spanGY;
		}
		AlphaSource.Mask mask = alpha == null ? null : alpha.of(qd.tex());
		// Quad bounding box in cells.
		float bbMinU = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
		float bbMaxU = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
		float bbMinV = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
		float bbMaxV = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
		int x0 = Math.max(0, (int) Math.floor(bbMinU * w));
		// ceil reaches w at the right edge, hence the clamp; extra border cells fail the
		// barycentric test.
		int x1 = Math.min(w - 1, (int) Math.ceil(bbMaxU * w));
		int y0 = Math.max(0, (int) Math.floor(bbMinV * h));
		int y1 = Math.min(h - 1, (int) Math.ceil(bbMaxV * h));
		if (x0 > x1 || y0 > y1) return false;
		boolean any = false;
		float[] w0 = new float[3];
		for (int gy = y0; gy <= y1; gy++) {
			float py = (gy + 0.5f) / h;
			for (int gx = x0; gx <= x1; gx++) {
				float px = (gx + 0.5f) / w;
				// Barycentric in 2 triangles split along the diagonal 0-2.
				int a = 0, b = 1, c = 2; // which 3 vertices form the inside triangle
				boolean in = bary(px, py, xs, ys, 0, 1, 2, w0);
				// The second triangle is 0-2-3; b and c follow it so the UV interpolation uses the
				// matching vertices.
				if (!in) { in = bary(px, py, xs, ys, 0, 2, 3, w0); b = 2; c = 3; }
				if (!in) continue;
				if (mask != null) {
					// Interpolate the UV at this point and test the texel's alpha.
					float wu = w0[0] * q[12 + a] + w0[1] * q[12 + b] + w0[2] * q[12 + c];
					float wv = w0[0] * q[16 + a] + w0[1] * q[16 + b] + w0[2] * q[16 + c];
					if (!mask.at(wu, wv)) continue;
				}
				int idx = gy * w + gx;
				solid[idx] = true;
				// The cell's depth = union of the solid quads over it.
				if (qMin < wMin[idx]) wMin[idx] = qMin;
				if (qMax > wMax[idx]) wMax[idx] = qMax;
				any = true;
			}
		}
		return any;
	}

	/**
	 * Barycentrics of (px,py) over triangle (ia, ib, ic) — inside iff all three
	 * weights >= 0 (small epsilon for the quad's exact edges). Weights into out.
	 */
	private static boolean bary(float px, float py, float[] xs, float[] ys,
			int ia, int ib, int ic, float[] out) {
		float ax = xs[ia], ay = ys[ia], bx = xs[ib], by = ys[ib], cx = xs[ic], cy = ys[ic];
		float area = (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
		// Near-zero area in normalized grid units counts as outside; a quad with both halves
		// degenerate covers no cell.
		if (Math.abs(area) < 1e-7f) return false; // degenerate triangle
		float wa = ((bx - px) * (cy - py) - (cx - px) * (by - py)) / area;
		float wb = ((cx - px) * (ay - py) - (ax - px) * (cy - py)) / area;
		float wc = 1f - wa - wb;
		// Points up to 1e-4 outside still count, so centres on an edge shared by neighbouring
		// quads are not lost.
		float e = -1e-4f; // tolerance for points on the edges
		if (wa < e || wb < e || wc < e) return false;
		out[0] = wa; out[1] = wb; out[2] = wc;
		return true;
	}
}
