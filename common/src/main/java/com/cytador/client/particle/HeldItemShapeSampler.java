package com.cytador.client.particle;

import com.mojang.blaze3d.platform.NativeImage;
import com.cytador.client.contour.ModelQuads;
import com.cytador.mixin.SpriteContentsAccessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Choisit, pour une rune qui apparaît, un point sur la forme de l'item tenu :
 * d'abord sur la géométrie du modèle ou du BEWLR, sinon sur les pixels opaques
 * du sprite (UV 0‑1), sinon au hasard au centre.
 */
public final class HeldItemShapeSampler {

    /** Points opaques du sprite en UV, par texture. */
    private static final Map<Identifier, float[]> CACHE = new ConcurrentHashMap<>();

    /** Seuil d'alpha : en deçà, le pixel ne compte pas comme opaque. */
    private static final int ALPHA_THRESHOLD = 128;

    // Dernier point pris par sampleForSpawn, consommé par consumePending.
    private static float pendingMx, pendingMy;
    private static float pendingMz;
    /**
     * A single pending slot. A new sample overwrites a point that was never consumed.
     */
    private static boolean pendingValid = false;

    private HeldItemShapeSampler() {}

    /**
     * Tire un point sur la forme de l'item et le garde en attente pour
     * {@link #consumePending}.
     */
    public static void sampleForSpawn(List<BakedQuad> quads, ItemStack stack, RandomSource rng) {
        // Invalidate first, so a stale point is never reported while this sample is being
        // computed.
        pendingValid = false;
        // Profondeur par défaut pour les replis 2D.
        pendingMz = 0.5f;
        // Géométrie du modèle (hors plaque générée), puis celle du BEWLR.
        Points p = null;
        // A generated plate (flat item) is skipped here, so it falls through to the BEWLR geometry
        // or the sprite pixels.
        if (quads != null && !ModelQuads.isGeneratedPlate(quads)) p = modelPoints(quads);
        if (p == null && stack != null) p = bewlrPoints(stack.getItem());
        if (p != null) {
            // Points are packed 4 floats each, so the index is a multiple of 4. For example, 12
            // floats give 3 points and t is 0, 4 or 8. A non-null p always has at least one point.
            int t = rng.nextInt(p.pts().length / 4) * 4;
            pendingMx = p.pts()[t];
            pendingMy = p.pts()[t + 1];
            pendingMz = p.pts()[t + 2];
            // Décalage aléatoire dans l'épaisseur de la cellule, le long de l'axe plat.
            float d = p.pts()[t + 3] * rng.nextFloat();
            switch (p.flatAxis()) {
                case 0 -> pendingMx += d;
                case 1 -> pendingMy += d;
                default -> pendingMz += d;
            }
            pendingValid = true;
            return;
        }
        // Repli : les pixels opaques du sprite, puis un point au hasard.
        float[] pp = forModel(quads);
        if (pp != null && pp.length >= 2) {
            // The index is even, so it always starts an (x, y) pair.
            int pair = rng.nextInt(pp.length / 2) * 2;
            pendingMx = pp[pair];
            pendingMy = pp[pair + 1];
        } else {
            // Picks a random point in the central 0.2 to 0.8 square.
            pendingMx = 0.2f + rng.nextFloat() * 0.6f;
            pendingMy = 0.2f + rng.nextFloat() * 0.6f;
        }
        pendingValid = true;
    }

    /** Oublie le point en attente. */
    public static void clearPending() { pendingValid = false; }

    /** Consomme le point en attente dans out = {x, y[, z]} et l'efface. True si
     *  disponible. Un out de 3 reçoit aussi le Z. */
    public static boolean consumePending(float[] out) {
        // out must hold at least 2 elements. A point is handed out only once.
        if (!pendingValid) return false;
        out[0] = pendingMx; out[1] = pendingMy;
        if (out.length > 2) out[2] = pendingMz;
        pendingValid = false;
        return true;
    }

    /** Points de la forme, 4 composantes chacun (trois coordonnées, épaisseur le
     *  long de l'axe plat), avec cet axe plat. */
    private record Points(float[] pts, int flatAxis) {}

    /** Points par liste de quads (modèle) ou par item (BEWLR). Absent = jamais
     *  calculé ; pts vide = calculé, indisponible. */
    private static final Map<Object, Points> GEOMETRY_CACHE = new HashMap<>();

    /** Points d'un modèle, par liste de quads. */
    private static Points modelPoints(List<BakedQuad> quads) {
        Points cached = GEOMETRY_CACHE.get(quads);
        // An empty result is cached as "unavailable", so the geometry is not rebuilt on every
        // spawn.
        if (cached != null) return cached.pts().length == 0 ? null : cached;
        Points p = build(safeOf(quads));
        GEOMETRY_CACHE.put(quads, p);
        return p.pts().length == 0 ? null : p;
    }

    /** Points d'un item rendu par son BEWLR, par item. */
    private static Points bewlrPoints(net.minecraft.world.item.Item item) {
        Points cached = GEOMETRY_CACHE.get(item);
        if (cached != null) return cached.pts().length == 0 ? null : cached;
        java.util.List<com.cytador.geom.Occupancy.Quad> quads =
                com.cytador.client.contour.BewlrGeometry.cachedFor(item);
        // A null result is not cached, so the next spawn retries once the BEWLR geometry exists.
        if (quads == null) return null; // pas de géométrie disponible (réessai suivant)
        Points p = build(com.cytador.geom.Occupancy.fromQuads(
                quads, com.cytador.client.contour.TextureAlpha.SOURCE));
        GEOMETRY_CACHE.put(item, p);
        return p.pts().length == 0 ? null : p;
    }

    /**
     * Any failure while reading the quads becomes null. build then caches it as an empty result.
     */
    private static com.cytador.geom.Occupancy.Result safeOf(java.util.List<BakedQuad> quads) {
        try {
            return com.cytador.geom.Occupancy.fromQuads(
                    com.cytador.client.contour.ModelQuads.of(quads),
                    com.cytador.client.contour.TextureAlpha.SOURCE);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Points build(com.cytador.geom.Occupancy.Result occ) {
        // An empty result uses flat axis 2. Callers never read it because empty points return
        // null.
        if (occ == null) return new Points(new float[0], 2);
        int count = 0;
        for (boolean b : occ.solid()) if (b) count++;
        if (count == 0) return new Points(new float[0], 2);
        // Taille d'une cellule sur les deux axes du plan.
        float ux = occ.spanX() / occ.w(), uy = occ.spanY() / occ.h();
        float[] built = new float[count * 4];
        int i = 0;
        for (int gy = 0; gy < occ.h(); gy++) {
            for (int gx = 0; gx < occ.w(); gx++) {
                int c = gy * occ.w() + gx;
                if (!occ.solid()[c]) continue;
                // Centre de la cellule dans le plan, début et étendue de
                // l'épaisseur le long de l'axe plat.
                float u = occ.x0() + (gx + 0.5f) * ux;
                // Row 0 is the top of the grid, so v counts down from y0 + spanY.
                float v = occ.y0() + occ.spanY() - (gy + 0.5f) * uy;
                float w0 = occ.wMin()[c], span = occ.wMax()[c] - w0;
                switch (occ.flatAxis()) {
                    // The flat axis takes the thickness start w0, and the two in-plane coordinates
                    // fill the others in order.
                    case 0 -> { built[i++] = w0; built[i++] = u; built[i++] = v; }
                    case 1 -> { built[i++] = u; built[i++] = w0; built[i++] = v; }
                    default -> { built[i++] = u; built[i++] = v; built[i++] = w0; }
                }
                built[i++] = span;
            }
        }
        return new Points(built, occ.flatAxis());
    }

    /**
     * Only the first quad's sprite is used. Any exception while reading it gives null.
     */
    private static float[] forModel(List<BakedQuad> quads) {
        if (quads == null) return null;
        TextureAtlasSprite sprite;
        try {
            sprite = quads.isEmpty() ? null : quads.get(0).materialInfo().sprite();
        } catch (Throwable t) {
            return null;
        }
        if (sprite == null) return null;
        Identifier key;
        try {
            key = sprite.contents().name();
        } catch (Throwable t) {
            return null;
        }
        if (key == null) return null;
        // Keyed by sprite name. An empty array is cached too, so a sprite without opaque pixels is
        // not read again.
        return HeldItemShapeSampler.CACHE.computeIfAbsent(key, k -> HeldItemShapeSampler.buildOpaque(sprite));
    }

    /**
     * Les texels opaques du sprite, en UV 0‑1.
     *
     * On lit l'image originale du sprite ({@link SpriteContentsAccessor#cytador$getOriginalImage}).
     * Pour un item animé, on ne garde que la première frame (tranche du haut).
     */
    private static float[] buildOpaque(TextureAtlasSprite sprite) {
        try {
            SpriteContents contents = sprite.contents();

            SpriteContentsAccessor accessor = (SpriteContentsAccessor) (Object) contents;
            NativeImage img = accessor.cytador$getOriginalImage();

            if (img == null) return new float[0];
            // sampleH = min(h, w) keeps only the top square. A 16x64 animated strip is read over
            // 16 rows, its first frame.
            int w = contents.width(), h = contents.height(), sampleH = Math.min(h, w);
            // First pass counts the opaque pixels so the output array can be sized exactly.
            int count = 0;
            for (int y = 0; y < sampleH; y++) {
                for (int x = 0; x < w; x++) {
                    // Alpha is the top byte of the pixel value. Values from 128 to 255 count as
                    // opaque.
                    int a = (img.getPixel(x, y) >>> 24) & 0xff;
                    if (a >= ALPHA_THRESHOLD) count++;
                }
            }
            if (count == 0) return new float[0];
            float[] out = new float[count * 2];
            int i = 0;
            for (int y = 0; y < sampleH; y++) {
                for (int x = 0; x < w; x++) {
                    int a = (img.getPixel(x, y) >>> 24) & 0xff;
                    if (a < ALPHA_THRESHOLD) continue;
                    // V = 1 − y : la ligne du haut de l'image correspond au haut de l'item.
                    out[i++] = (x + 0.5f) / w;
                    // Texel centres: x = 0 with w = 16 gives u = 0.03125.
                    out[i++] = 1.0f - (y + 0.5f) / sampleH;
                }
            }
            return out;
        } catch (Throwable t) {
            return new float[0];
        }
    }

    /** Vide les caches. */
    public static void invalidate() { CACHE.clear(); GEOMETRY_CACHE.clear(); }

}
