package com.cytador.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tracer's two paths (grid edges and per-quad shells), fed the way ItemContour feeds them. */
class TracerTest {

	/** Thickness in pixels giving a strip width t = 0.1 model units. */
	static final float PX = 1.6f, T = 0.1f;

	/** {minX, minY, minZ, maxX, maxY, maxZ} over every vertex (4 floats each). */
	static float[] bounds(float[] v) {
		// Bounds start at +/-MAX_VALUE so the first vertex sets all six; the stride of 4 skips
		// each vertex's fourth float, which permute leaves in place.
		float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		for (int i = 0; i + 4 <= v.length; i += 4)
			for (int a = 0; a < 3; a++) {
				b[a] = Math.min(b[a], v[i + a]);
				b[3 + a] = Math.max(b[3 + a], v[i + a]);
			}
		return b;
	}

	/** Whether some quad's x/y box holds the point (the strips are axis-aligned boxes). */
	static boolean covered(float[] v, float x, float y) {
		// Each quad is 16 floats, four vertices of four; only its x/y box is tested, and z is
		// ignored.
		for (int q = 0; q + 16 <= v.length; q += 16) {
			float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
			for (int k = 0; k < 4; k++) {
				x0 = Math.min(x0, v[q + 4 * k]); x1 = Math.max(x1, v[q + 4 * k]);
				y0 = Math.min(y0, v[q + 4 * k + 1]); y1 = Math.max(y1, v[q + 4 * k + 1]);
			}
			if (x >= x0 && x <= x1 && y >= y0 && y <= y1) return true;
		}
		return false;
	}

	@Test
	void gridTraceRingsExactlyTheSolidToEmptyEdges() {
		// A 3 x 3 ring of unit cells around an empty centre.
		boolean[] ring = {true, true, true, true, false, true, true, true, true};
		// Arguments: the solid cells, no per-cell depths, a 3 x 3 grid at origin (0,0) spanning 3
		// x 3 units, default depths 0.4 to 0.6, and the thickness.
		float[] v = Tracer.fromOccupancy(ring, null, null, 3, 3, 0, 0, 3, 3, 0.4f, 0.6f, PX);
		assertNotNull(v);
		// The strips reach t = 0.1 past the solid area and take the default depths, since no
		// per-cell depths were given.
		assertArrayEquals(new float[] {-T, -T, 0.4f, 3 + T, 3 + T, 0.6f}, bounds(v), 1e-5f);
		assertTrue(covered(v, -T / 2, -T / 2), "strips meet at the outer corners");
		// Strips lie on the empty side of each edge: here inside the hole, within t of its edge at
		// y = 2.
		assertTrue(covered(v, 1.5f, 2 - T / 2), "the hole's edge is traced");
		assertFalse(covered(v, 1.5f, 1.5f), "the hole stays open");
		// x = 1 separates two solid cells of the top row, so no strip may lie there.
		assertFalse(covered(v, 1f, 2.5f), "the edge between two solid cells is not traced");
	}

	@Test
	void perCellDepthReplacesTheDefaultDepth() {
		float[] v = Tracer.fromOccupancy(new boolean[] {true}, new float[] {0.2f}, new float[] {0.3f},
				1, 1, 0, 0, 1, 1, 0f, 1f, PX);
		float[] b = bounds(v);
		// The per-cell bounds 0.2 and 0.3 replace the default depths 0 and 1.
		assertEquals(0.2f, b[2], 1e-6f);
		assertEquals(0.3f, b[5], 1e-6f);
	}

	@Test
	void permuteMovesThePlaneAxesBackAndKeepsTheFaceId() {
		float[] v = {1, 2, 3, 5};
		// permute works in place and the calls chain, each starting from the previous result; the
		// fourth float never moves.
		Tracer.permute(v, 2);
		assertArrayEquals(new float[] {1, 2, 3, 5}, v);
		Tracer.permute(v, 1);
		// Axis 1: the depth in the third slot goes to y, and the plane's y moves to z.
		assertArrayEquals(new float[] {1, 3, 2, 5}, v);
		Tracer.permute(v, 0);
		// Axis 0: the depth goes to x, the plane's x to y and its y to z, so {1,3,2} becomes
		// {2,1,3}.
		assertArrayEquals(new float[] {2, 1, 3, 5}, v);
	}

	@Test
	void occupancyTraceOfAPlateRingsItWhereItLies() {
		// ItemContour's fallback: Occupancy -> fromOccupancy -> permute, on a horizontal plate at y = 0.25.
		Occupancy.Quad plate = OccupancyTest.quad(null, new float[] {1, 0.25f, 2}, new float[] {3, 0.25f, 2},
				new float[] {3, 0.25f, 3}, new float[] {1, 0.25f, 3});
		Occupancy.Result r = Occupancy.fromQuads(List.of(plate), AlphaSource.NONE);
		float[] v = Tracer.fromOccupancy(r.solid(), r.wMin(), r.wMax(), r.w(), r.h(), r.x0(), r.y0(),
				r.spanX(), r.spanY(), r.z1(), r.z2(), PX);
		Tracer.permute(v, r.flatAxis());
		float d = 0.00125f;
		// After permute the ring lies back in x/z, t outside the 1..3 by 2..3 plate, while y keeps
		// the padded depth 0.25 +/- d.
		assertArrayEquals(new float[] {1 - T, 0.25f - d, 2 - T, 3 + T, 0.25f + d, 3 + T}, bounds(v), 1e-5f);
	}

	@Test
	void shellWrapsAQuadByTheThicknessOnEverySide() {
		float[] v = Tracer.fromModel(List.of(OccupancyTest.face(0f, null)), PX);
		assertNotNull(v);
		// Square corners are mitred: pushed out by t along both edges; the faces sit t in front and behind.
		assertArrayEquals(new float[] {-T, -T, -T, 1 + T, 1 + T, T}, bounds(v), 1e-5f);
	}

	@Test
	void sharpCornersArePushedOutAtMostThreeThicknesses() {
		// A long thin diamond: an uncapped miter at its tips would reach far past the quad.
		Occupancy.Quad sliver = OccupancyTest.quad(null, new float[] {0, 0, 0}, new float[] {10, -0.1f, 0},
				new float[] {20, 0, 0}, new float[] {10, 0.1f, 0});
		// The diamond is 20 long and 0.2 tall, so both of its tips are very sharp.
		float[] b = bounds(Tracer.fromModel(List.of(sliver), PX));
		// The left tip must be pushed out further than t, but no further than 3t.
		assertTrue(b[0] >= -3 * T - 1e-5f && b[0] < -T, "left tip pushed " + -b[0]);
		assertTrue(b[3] <= 20 + 3 * T + 1e-5f, "right tip pushed " + (b[3] - 20));
	}

	@Test
	void degenerateQuadsAddNothing() {
		Occupancy.Quad point = OccupancyTest.quad(null, new float[] {1, 1, 1}, new float[] {1, 1, 1},
				new float[] {1, 1, 1}, new float[] {1, 1, 1});
		// A quad collapsed to a point yields no shell; with nothing else in the list, the result
		// is null.
		assertNull(Tracer.fromModel(List.of(point), PX));
		// Next to a real face, the point quad adds no vertex at all.
		assertArrayEquals(Tracer.fromModel(List.of(OccupancyTest.face(0f, null)), PX),
				Tracer.fromModel(List.of(point, OccupancyTest.face(0f, null)), PX));
	}

	@Test
	void shellsStopAfterTheFaceCap() {
		List<Occupancy.Quad> many = new ArrayList<>();
		for (int i = 0; i < 600; i++) many.add(OccupancyTest.face(i, null));
		// 600 faces give the same length as their first 512, and 511 give less, so the cap is
		// exactly 512 faces.
		assertEquals(Tracer.fromModel(many.subList(0, 512), PX).length, Tracer.fromModel(many, PX).length);
		assertTrue(Tracer.fromModel(many.subList(0, 511), PX).length < Tracer.fromModel(many, PX).length);
	}
}
