package com.cytador.client.contour;

import com.cytador.geom.Occupancy;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Convertit un modèle de bloc {@link BakedModel} en {@link Occupancy.Quad}s : positions
 * dans le repère local de la cellule, UV locaux au sprite du quad et chemin PNG de sa
 * texture.
 *
 * <p>Cache keyé par {@link BakedModel} (identité de la référence) : un même modèle sert
 * à beaucoup de blocs, et le scan est assez coûteux pour ne pas le refaire par cellule.
 * {@link #clearCache} le vide.</p>
 */
public final class ModelQuads {

    /**
     * Eight ints per vertex, as in the default BLOCK vertex format: position at offsets 0..2 and
     * uv0 at 4..5. The reads below depend on this layout.
     */
    private static final int STRIDE = 8;
    private ModelQuads() {}

    /**
     * Both maps hold strong references to model instances until they are cleared here. Results for
     * the old models stay cached until then.
     */
    public static void clearCache() {
        PLATE_CACHE.clear();
        QUADS_CACHE.clear();
    }

    /** RNG pour l'appel {@code getQuads}. Déterministe pour rester reproductible. */
    private static final RandomSource RNG = RandomSource.create(42L);

    /** Une plaque tient en X et Y dans [0,1] et en profondeur Z dans [PLATE_Z0, PLATE_Z1],
     * à PLATE_EPS près. */
    private static final float PLATE_Z0 = 15f / 32f;
    private static final float PLATE_Z1 = 17f / 32f;
    private static final float PLATE_EPS = 1e-3f;

    /** Résultat de {@link #isGeneratedPlate}, mesuré une fois par modèle. */
    private static final Map<BakedModel, Boolean> PLATE_CACHE = new IdentityHashMap<>();

    /** Quads déjà extraits, par modèle. */
    private static final Map<BakedModel, List<Occupancy.Quad>> QUADS_CACHE = new IdentityHashMap<>();

    /**
     * true si le modèle est null, n'a aucun quad lisible, ou tient entièrement dans une
     * plaque fine ({@link #PLATE_Z0}..{@link #PLATE_Z1} en profondeur).
     */
    public static boolean isGeneratedPlate(BakedModel model) {
        if (model == null) return true;
        // The map is keyed by identity, so two distinct but equal model instances are measured
        // separately. A null result means the model has not been measured yet.
        Boolean cached = PLATE_CACHE.get(model);
        if (cached != null) return cached;
        boolean plate = measurePlate(model);
        PLATE_CACHE.put(model, plate);
        return plate;
    }

    private static boolean measurePlate(BakedModel model) {
        float minX = Float.MAX_VALUE,  maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE,  maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE,  maxZ = -Float.MAX_VALUE;
        boolean any = false;
        // d starts at -1 so the first pass asks for the quads with no side (the null direction),
        // then the six culled faces. Skipping that pass would miss most of the geometry of many
        // models.
        for (int d = -1; d < Direction.values().length; d++) {
            Direction dir = d < 0 ? null : Direction.values()[d];
            List<BakedQuad> list;
            try {
                list = model.getQuads(null, dir, RNG);
            } catch (Throwable t) {
                // A failure on one side drops only that side. The other sides still count toward
                // the bounds.
                continue;
            }
            for (BakedQuad q : list) {
                int[] v = q.getVertices();
                // Fewer than 4 * 8 = 32 ints cannot hold four vertices, and reading them would run
                // past the array.
                if (v.length < 4 * STRIDE) continue;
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
        // A model with no readable vertex is handled like a null model: it counts as a plate.
        if (!any) return true;
        // Depth must fall in 15/32..17/32 (0.46875..0.53125), a slab 1/16 thick centred on 0.5,
        // with 0.001 of slack. For example, z = 0.4680 passes and z = 0.4670 fails.
        return minX >= -PLATE_EPS && maxX <= 1 + PLATE_EPS
                && minY >= -PLATE_EPS && maxY <= 1 + PLATE_EPS
                && minZ >= PLATE_Z0 - PLATE_EPS && maxZ <= PLATE_Z1 + PLATE_EPS;
    }

    /**
     * Les quads du modèle dans le repère local de la cellule ; liste vide si le modèle
     * est null.
     */
    public static List<Occupancy.Quad> of(BakedModel model) {
        if (model == null) return List.of();
        List<Occupancy.Quad> cached = QUADS_CACHE.get(model);
        if (cached != null) return cached;

        List<Occupancy.Quad> quads = new ArrayList<>();
        for (int d = -1; d < Direction.values().length; d++) {
            Direction dir = d < 0 ? null : Direction.values()[d];
            List<BakedQuad> list;
            try {
                list = model.getQuads(null, dir, RNG);
            } catch (Throwable t) {
                continue;
            }
            for (BakedQuad q : list) {
                int[] v = q.getVertices();
                if (v.length < 4 * STRIDE) continue;

                // Format par défaut (BLOCK) : uv0 aux indices 4..5 de chaque sommet.
                float[] xy = new float[20];
                for (int i = 0; i < 4; i++) {
                    int o = i * STRIDE;
                    xy[i]      = Float.intBitsToFloat(v[o]);
                    xy[4 + i]  = Float.intBitsToFloat(v[o + 1]);
                    xy[8 + i]  = Float.intBitsToFloat(v[o + 2]);
                    xy[12 + i] = Float.intBitsToFloat(v[o + 4]);
                    xy[16 + i] = Float.intBitsToFloat(v[o + 5]);
                }

                // Les UV passent en local au sprite ; sans sprite lisible, le quad n'a
                // pas de clé de texture.
                ResourceLocation tex = spriteLocal(q, xy);
                // If no usable sprite is found, or its size is near zero, the u/v blocks stay in
                // absolute atlas coordinates. If only the name is missing, they are already local.
                quads.add(new Occupancy.Quad(xy, tex == null ? null : tex.toString()));
            }
        }

        // Later calls return this same list instance, not a copy.
        QUADS_CACHE.put(model, quads);
        return quads;
    }

    /**
     * Passe les UV (absolus dans l'atlas) de {@code xy} en UV locaux [0..1] au sprite,
     * et donne le chemin PNG. Null si non déterminable.
     */
    private static ResourceLocation spriteLocal(BakedQuad q, float[] xy) {
        try {
            TextureAtlasSprite sprite = q.getSprite();
            if (sprite == null) return null;
            float u0 = sprite.getU0(), u1 = sprite.getU1();
            float v0 = sprite.getV0(), v1 = sprite.getV1();
            float du = u1 - u0, dv = v1 - v0;
            // The !(... > ...) form also rejects NaN sizes. Example: u0 = 0.25 and u1 = 0.5 make
            // atlas u = 0.375 map to local 0.5.
            if (!(Math.abs(du) > 1e-7f) || !(Math.abs(dv) > 1e-7f)) return null;
            for (int i = 0; i < 4; i++) {
                xy[12 + i] = (xy[12 + i] - u0) / du;
                xy[16 + i] = (xy[16 + i] - v0) / dv;
            }
            ResourceLocation name = sprite.contents().name();
            if (name == null) return null;
            // SpriteContents.name() est un id de sprite ("minecraft:block/stone") ;
            // ResourceManager cherche les PNG à textures/<id>.png.
            return ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "textures/" + name.getPath() + ".png");
        } catch (Throwable t) {
            return null;
        }
    }
}
