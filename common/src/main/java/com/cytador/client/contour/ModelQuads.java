package com.cytador.client.contour;

import com.cytador.geom.Occupancy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import org.joml.Vector3fc;

/**
 * Shared quad → {@link com.cytador.geom.Occupancy.Quad} conversion with caching.
 *
 * <p>Also detects generated item-plates: models whose quads all lie within the unit
 * square in XY and within the plate band z ∈ [0.46875, 0.53125].
 */
public final class ModelQuads {
    private ModelQuads() {}

    /** Fixed-seed random source. */
    private static final RandomSource RNG = RandomSource.create(42);

    // --- Generated item-plate detection ---
    private static final float PLATE_Z0 = 0.46875f, PLATE_Z1 = 0.53125f;
    /**
     * This tolerance applies to every bound, so a vertex at z = 0.532 or x = 1.0005 still passes.
     */
    private static final float PLATE_EPS = 1e-3f;
    /** Cache of plate-detection results per quad list. */
    private static final Map<List<BakedQuad>, Boolean> PLATE_CACHE = new HashMap<>();

    /** Cache of converted quads per quad list. */
    private static final Map<List<BakedQuad>, List<Occupancy.Quad>> QUADS_CACHE = new HashMap<>();

    /** Drop the caches. */
    public static void clearCache() { PLATE_CACHE.clear(); QUADS_CACHE.clear(); }

    /** True if every quad vertex lies within the unit square in XY and within the plate z-band
     *  (each bound widened by {@code PLATE_EPS}). A {@code null} or empty list counts as a plate. */
    public static boolean isGeneratedPlate(List<BakedQuad> quads) {
        if (quads == null || quads.isEmpty()) return true;
        // HashMap hashes the list by its elements, so a key list must not change after it is
        // cached, or later lookups miss.
        return PLATE_CACHE.computeIfAbsent(quads, qs -> {
            // The bounds start at the extremes so the first vertex sets them; the list is
            // non-empty here.
            float zmin = Float.MAX_VALUE, zmax = -Float.MAX_VALUE;
            float xmin = Float.MAX_VALUE, xmax = -Float.MAX_VALUE, ymin = Float.MAX_VALUE, ymax = -Float.MAX_VALUE;
            for (BakedQuad q : qs)
                for (int i = 0; i < 4; i++) {
                    Vector3fc v = q.position(i);
                    if (v.x() < xmin) xmin = v.x(); if (v.x() > xmax) xmax = v.x();
                    if (v.y() < ymin) ymin = v.y(); if (v.y() > ymax) ymax = v.y();
                    if (v.z() < zmin) zmin = v.z(); if (v.z() > zmax) zmax = v.z();
                }
            // A single vertex outside the widened unit square or plate band rejects the whole
            // model.
            return xmin >= -PLATE_EPS && xmax <= 1f + PLATE_EPS && ymin >= -PLATE_EPS && ymax <= 1f + PLATE_EPS
                    && zmin >= PLATE_Z0 - PLATE_EPS && zmax <= PLATE_Z1 + PLATE_EPS;
        });
    }

    /**
     * Convert baked quads to the tracer's {@link Occupancy.Quad} form: 20 floats per quad
     * (x, y, z, u, v for each of the 4 vertices, grouped by component), with UVs re-based to the
     * owning sprite. Cached per quad list.
     */
    public static List<Occupancy.Quad> of(List<BakedQuad> src) {
        if (src == null || src.isEmpty()) return List.of();
        return QUADS_CACHE.computeIfAbsent(src, s -> {
        List<Occupancy.Quad> quads = new ArrayList<>();
        for (BakedQuad q : s) {
            // Component-grouped layout: x at 0..3, y at 4..7, z at 8..11, u at 12..15, v at
            // 16..19. For example, vertex 2's v is at index 18.
            float[] xy = new float[20];
            for (int i = 0; i < 4; i++) {
                Vector3fc v = q.position(i);
                xy[i] = v.x(); xy[4 + i] = v.y(); xy[8 + i] = v.z();
                long uv = q.packedUV(i); // atlas UVs; re-based to the sprite sub-rect below
                xy[12 + i] = UVPair.unpackU(uv);
                xy[16 + i] = UVPair.unpackV(uv);
            }
            // When this returns null after a missing sprite or degenerate range, the UVs stay
            // atlas-wide and the quad carries no texture.
            Identifier tex = spriteLocal(q, xy);
            quads.add(new Occupancy.Quad(xy, tex == null ? null : tex.toString()));
        }
        return quads;
        });
    }

    /** Map a quad's UVs from atlas-wide to the owning sprite's 0..1 sub-rect, and return the sprite's
     *  texture location {@code <ns>:textures/<path>.png}, which is what {@link TextureAlpha} loads.
     *  Returns {@code null} if there is no sprite, the sprite has a degenerate UV range, or anything fails. */
    private static Identifier spriteLocal(BakedQuad q, float[] xy) {
        try {
            TextureAtlasSprite sprite = q.materialInfo().sprite();
            if (sprite == null) return null;
            float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
            float du = u1 - u0, dv = v1 - v0;
            // The negated form also rejects a NaN span, not just a near-zero one.
            if (!(Math.abs(du) > 1e-7f) || !(Math.abs(dv) > 1e-7f)) return null;
            for (int i = 0; i < 4; i++) {
                // Example: with sprite u running from 0.25 to 0.5, atlas u 0.375 becomes (0.375 −
                // 0.25) / 0.25 = 0.5.
                xy[12 + i] = (xy[12 + i] - u0) / du;
                xy[16 + i] = (xy[16 + i] - v0) / dv;
            }
            Identifier name = sprite.contents().name(); // atlas sprite name
            if (name == null) return null;
            return Identifier.fromNamespaceAndPath(name.getNamespace(), "textures/" + name.getPath() + ".png");
        } catch (Throwable t) {
            return null;
        }
    }
}
