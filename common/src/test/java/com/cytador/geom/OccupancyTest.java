package com.cytador.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Occupancy on small quad sets shaped like ModelQuads' output (20 floats, UVs re-based to the sprite). */
class OccupancyTest {

	/** A quad from its four corners (x, y, z) with the item UV layout: u along x, v = 0 at the top. */
	static Occupancy.Quad quad(String tex, float[]... corners) {
		// Layout: x at 0-3, y at 4-7, z at 8-11, u at 12-15 and v at 16-19, one entry per corner;
		// only the first four corners are read.
		float[] p = new float[20];
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (float[] c : corners) {
			minX = Math.min(minX, c[0]); maxX = Math.max(maxX, c[0]);
			minY = Math.min(minY, c[1]); maxY = Math.max(maxY, c[1]);
		}
		for (int i = 0; i < 4; i++) {
			p[i] = corners[i][0]; p[4 + i] = corners[i][1]; p[8 + i] = corners[i][2];
			// u and v are re-based to the quad's own x/y box, with v flipped so the top edge gets
			// 0; the 1e-6 floor avoids dividing by zero when the quad has no extent along x or y.
			p[12 + i] = (corners[i][0] - minX) / Math.max(1e-6f, maxX - minX);
			p[16 + i] = (maxY - corners[i][1]) / Math.max(1e-6f, maxY - minY);
		}
		return new Occupancy.Quad(p, tex);
	}

	/** An upright square x, y in [0,1] at depth z, like an item layer's front or back face. */
	static Occupancy.Quad face(float z, String tex) {
		return quad(tex, new float[] {0, 0, z}, new float[] {1, 0, z}, new float[] {1, 1, z}, new float[] {0, 1, z});
	}

	@Test
	void gridLiesOnTheThinnestAxisWithSquareCells() {
		// A horizontal 2 x 1 plate at y = 0.25: Y is the depth axis, the grid spans x (64 cells) by z (32 cells).
		Occupancy.Quad plate = quad(null, new float[] {0, 0.25f, 0}, new float[] {2, 0.25f, 0},
				new float[] {2, 0.25f, 1}, new float[] {0, 0.25f, 1});
		// AlphaSource.NONE supplies no mask, so every cell under the plate counts as opaque.
		Occupancy.Result r = Occupancy.fromQuads(List.of(plate), AlphaSource.NONE);
		assertNotNull(r);
		// flatAxis 1 is Y; the 2 x 1 span gives 64 x 32 cells, here 32 per unit along both sides.
		assertEquals(1, r.flatAxis());
		assertEquals(64, r.w());
		assertEquals(32, r.h());
		assertEquals(2f, r.spanX(), 1e-6f);
		assertEquals(1f, r.spanY(), 1e-6f);
		// A texture with no mask counts as opaque: the whole plate is solid.
		for (boolean s : r.solid()) assertTrue(s);
	}

	@Test
	void textureAlphaGatesTheCells() {
		// Opaque only in the texture's top-left quarter: only the top-left quarter of the cells is solid.
		AlphaSource alpha = tex -> "a:textures/quarter.png".equals(tex) ? (u, v) -> u < 0.5f && v < 0.5f : null;
		Occupancy.Result r = Occupancy.fromQuads(List.of(face(0.5f, "a:textures/quarter.png")), alpha);
		assertNotNull(r);
		for (int gy = 0; gy < r.h(); gy++)
			for (int gx = 0; gx < r.w(); gx++)
				assertEquals(gx < r.w() / 2 && gy < r.h() / 2, r.solid()[gy * r.w() + gx], "cell " + gx + "," + gy);
	}

	@Test
	void eachCellKeepsTheDepthOfTheQuadsOverIt() {
		// Front face over the whole square, a second face 0.1 deeper only under the left half.
		Occupancy.Quad front = face(0.53125f, null);
		Occupancy.Quad leftBack = quad(null, new float[] {0, 0, 0.43125f}, new float[] {0.5f, 0, 0.43125f},
				new float[] {0.5f, 1, 0.43125f}, new float[] {0, 1, 0.43125f});
		Occupancy.Result r = Occupancy.fromQuads(List.of(front, leftBack), AlphaSource.NONE);
		assertNotNull(r);
		assertEquals(2, r.flatAxis());
		// Each depth bound is widened by d = 0.00125 on its side, so even a single face gets a
		// slab 0.0025 thick.
		float d = 0.00125f;
		// Middle row: its first cell lies over both faces, its last cell over the front face only.
		int row = r.h() / 2 * r.w();
		assertArrayEquals(new float[] {0.43125f - d, 0.53125f + d}, new float[] {r.wMin()[row], r.wMax()[row]}, 1e-6f);
		assertArrayEquals(new float[] {0.53125f - d, 0.53125f + d},
				new float[] {r.wMin()[row + r.w() - 1], r.wMax()[row + r.w() - 1]}, 1e-6f);
		// z1 and z2 are the extremes over all cells, padding included.
		assertEquals(0.43125f - d, r.z1(), 1e-6f);
		assertEquals(0.53125f + d, r.z2(), 1e-6f);
	}

	@Test
	void nothingToTraceGivesNull() {
		// No quads, or art with no opaque texel, leaves no solid cell, and the result is null.
		assertNull(Occupancy.fromQuads(List.of(), AlphaSource.NONE));
		// Fully transparent art.
		assertNull(Occupancy.fromQuads(List.of(face(0.5f, "a:textures/clear.png")), tex -> (u, v) -> false));
	}
}
