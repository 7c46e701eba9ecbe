package com.cytador.client.contour;

import com.cytador.geom.Occupancy;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_5819;
import net.minecraft.class_777;

/**
 * Extrait les quads d'un modele fige (positions, UV) pour
 * {@link com.cytador.geom.Occupancy}, avec les UV ramenees en fractions du
 * PNG du sprite.
 *
 * <p>Les plaques generees (items plats) sont detectees par mesure de la boite
 * englobante des sommets.</p>
 */
public final class ModelQuads {
    private ModelQuads() {}

    /** Taille d'un vertex en int : x,y,z,couleur,u,v,overlay,lightmap. */
    private static final int STRIDE = 8;
    /**
     * Shared generator with a fixed seed, passed to every quad query in this class. The caches
     * assume a model gives the same quads each time it is asked.
     */
    private static final class_5819 RNG = class_5819.method_43049(42L);

    /** Epaisseur de reference des plaques generees (unites de bloc) + tolerance. */
    private static final float PLATE_Z0 = 7.5F / 16.0F;
    private static final float PLATE_Z1 = 8.5F / 16.0F;
    private static final float PLATE_EPS = 0.001F;

    /**
     * Keyed by model instance, not by equals. Entries stay until clearCache, so call it whenever
     * models are rebuilt.
     */
    private static final Map<class_1087, Boolean> PLATE_CACHE = new IdentityHashMap<>();
    private static final Map<class_1087, List<Occupancy.Quad>> QUADS_CACHE = new IdentityHashMap<>();

    /** Vide les caches de mesure et de quads. */
    public static void clearCache() {
        PLATE_CACHE.clear();
        QUADS_CACHE.clear();
    }

    /**
     * True si le modele est nul, sans quad, ou tient dans la plaque fine
     * centree en z d'un item genere.
     */
    public static boolean isGeneratedPlate(class_1087 model) {
        if (model == null) return true;
        Boolean cached = PLATE_CACHE.get(model);
        if (cached != null) return cached;

        boolean plate = measurePlate(model);
        PLATE_CACHE.put(model, plate);
        return plate;
    }

    private static boolean measurePlate(class_1087 model) {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        boolean any = false;

        // d = -1 asks for the quads with no face (null direction), then one pass per direction.
        for (int d = -1; d < class_2350.values().length; d++) {
            class_2350 dir = d < 0 ? null : class_2350.values()[d];
            List<class_777> list;
            try {
                list = model.method_4707(null, dir, RNG);
            } catch (Throwable t) {
                continue; // modele qui ne supporte pas un etat nul
            }
            for (class_777 q : list) {
                int[] v = q.method_3357();
                // A quad needs 4 vertices of 8 ints (32 ints); anything shorter is skipped.
                if (v.length < STRIDE * 4) continue;
                for (int i = 0; i < 4; i++) {
                    int o = i * STRIDE;
                    float x = Float.intBitsToFloat(v[o]);
                    float y = Float.intBitsToFloat(v[o + 1]);
                    float z = Float.intBitsToFloat(v[o + 2]);
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                    if (z < minZ) minZ = z;
                    if (z > maxZ) maxZ = z;
                    any = true;
                }
            }
        }

        // A model with no readable vertex counts as a plate, the same as a null model.
        if (!any) return true;
        // x and y must lie in the unit block, and z in 0.46875..0.53125 (one sixteenth of a block
        // centred on 0.5), each with a 0.001 tolerance.
        return minX >= -PLATE_EPS && maxX <= 1.0F + PLATE_EPS
            && minY >= -PLATE_EPS && maxY <= 1.0F + PLATE_EPS
            && minZ >= PLATE_Z0 - PLATE_EPS && maxZ <= PLATE_Z1 + PLATE_EPS;
    }

    /**
     * Quads du modele (memoises), UV en fractions de texture resolues contre
     * le PNG du sprite.
     */
    public static List<Occupancy.Quad> of(class_1087 model) {
        if (model == null) return List.of();
        List<Occupancy.Quad> cached = QUADS_CACHE.get(model);
        if (cached != null) return cached;

        List<Occupancy.Quad> quads = new ArrayList<>();
        for (int d = -1; d < class_2350.values().length; d++) {
            class_2350 dir = d < 0 ? null : class_2350.values()[d];
            List<class_777> list;
            try {
                list = model.method_4707(null, dir, RNG);
            } catch (Throwable t) {
                continue;
            }
            for (class_777 q : list) {
                int[] v = q.method_3357();
                if (v.length < STRIDE * 4) continue;
                // Slots 12..19 start as atlas UVs (ints 4 and 5 of each vertex) until spriteLocal
                // rewrites them.
                float[] xy = new float[20]; // x[0..3], y[0..3], z[0..3], u[0..3], v[0..3]
                for (int i = 0; i < 4; i++) {
                    int o = i * STRIDE;
                    xy[i] = Float.intBitsToFloat(v[o]);
                    xy[4 + i] = Float.intBitsToFloat(v[o + 1]);
                    xy[8 + i] = Float.intBitsToFloat(v[o + 2]);
                    xy[12 + i] = Float.intBitsToFloat(v[o + 4]);
                    xy[16 + i] = Float.intBitsToFloat(v[o + 5]);
                }
                // Rewrites xy in place. When tex is null the UVs may still be atlas coordinates.
                class_2960 tex = spriteLocal(q, xy);
                quads.add(new Occupancy.Quad(xy, tex == null ? null : tex.toString()));
            }
        }
        // Empty results are cached too. Callers share this list and must not modify it.
        QUADS_CACHE.put(model, quads);
        return quads;
    }

    /** Resout les UV du quad contre le sprite et les rend locales au PNG. */
    private static class_2960 spriteLocal(class_777 q, float[] xy) {
        try {
            class_1058 sprite = q.method_35788();
            if (sprite == null) return null;
            float u0 = sprite.method_4594(), u1 = sprite.method_4577();
            float v0 = sprite.method_4593(), v1 = sprite.method_4575();
            float du = u1 - u0, dv = v1 - v0;
            // The negated test also rejects NaN spans. Example: u0 = 0.25, u1 = 0.5 maps atlas u =
            // 0.375 to 0.5.
            if (!(Math.abs(du) > 1.0e-7F) || !(Math.abs(dv) > 1.0e-7F)) return null;
            for (int i = 0; i < 4; i++) {
                xy[12 + i] = (xy[12 + i] - u0) / du;
                xy[16 + i] = (xy[16 + i] - v0) / dv;
            }
            class_2960 name = sprite.method_45851().method_45816();
            if (name == null) return null;
            // A sprite named ns:item/x becomes ns:textures/item/x.png.
            return class_2960.method_60655(name.method_12836(),
                "textures/" + name.method_12832() + ".png");
        } catch (Throwable t) {
            return null;
        }
    }
}
