package com.cytador.client.particle;

import com.mojang.blaze3d.platform.NativeImage;
import com.cytador.client.contour.BewlrGeometry;
import com.cytador.client.contour.ModelQuads;
import com.cytador.client.contour.TextureAlpha;
import com.cytador.geom.Occupancy;
import com.cytador.mixin.SpriteContentsAccessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class HeldItemShapeSampler {
    /**
     * Keyed by sprite name. Empty arrays are cached too, so a sprite with no opaque pixels is not
     * rescanned until invalidate.
     */
    private static final Map<ResourceLocation, float[]> CACHE = new ConcurrentHashMap<>();
    /**
     * Alpha of 128 or more out of 255 counts as opaque.
     */
    private static final int ALPHA_THRESHOLD = 128;

    // Point stashed by sampleForSpawn and handed out once by consumePending. Plain statics:
    // both sides are expected to run on the same thread.
    private static float pendingMx, pendingMy, pendingMz;
    private static boolean pendingValid = false;

    private HeldItemShapeSampler() {}

    /** Stashes a randomly chosen point on the item's shape for the next spawned particle. */
    public static void sampleForSpawn(BakedModel model, ItemStack stack, RandomSource rng) {
        // Reset first so every path below ends with a fresh point. z stays at 0.5 when the 2D
        // fallbacks are used.
        pendingValid = false;
        pendingMz = 0.5f;
        Points p = null;
        if (model != null && model.isGui3d()) {
            p = modelPoints(model);
        }
        if (p == null && stack != null) p = bewlrPoints(stack.getItem()); // geometry captured from the item's BEWLR
        if (p != null) {
            // Each point takes four floats, so length / 4 is the cell count. Empty sets were
            // already turned into null, so the bound is at least 1.
            int t = rng.nextInt(p.pts().length / 4) * 4; // uniform over occupied cells
            pendingMx = p.pts()[t];
            pendingMy = p.pts()[t + 1];
            pendingMz = p.pts()[t + 2];
            // move the point along the item's thin axis by a random part of the cell's depth span
            float d = p.pts()[t + 3] * rng.nextFloat();
            switch (p.flatAxis()) {
                case 0 -> pendingMx += d;
                case 1 -> pendingMy += d;
                default -> pendingMz += d;
            }
            pendingValid = true;
            return;
        }
        // 2D fallback: opaque pixels of the model's particle icon.
        float[] coords = forModel(model);
        if (coords != null && coords.length >= 2) {
            int pair = rng.nextInt(coords.length / 2) * 2; // pick a point from the opaque set
            pendingMx = coords[pair];
            pendingMy = coords[pair + 1];
            pendingValid = true;
            return;
        }
        // Last resort: uniform in [0.2, 0.8) on both axes, which keeps the point off the icon's
        // edges.
        pendingMx = 0.2f + rng.nextFloat() * 0.6f;
        pendingMy = 0.2f + rng.nextFloat() * 0.6f;
        pendingValid = true;
    }

    /** Discards any stashed point. */
    public static void clearPending() {
        pendingValid = false;
    }

    /** Copies the stashed point into {@code out} (x, y, and z if {@code out} has room for it) and
     *  clears it. Returns {@code false} if no point is stashed. */
    public static boolean consumePending(float[] out) {
        if (!pendingValid) return false;
        out[0] = pendingMx;
        out[1] = pendingMy;
        if (out.length > 2) out[2] = pendingMz;
        pendingValid = false;
        return true;
    }

    // ===== 3D points from the occupancy footprint (Occupancy.fromQuads) of the baked model or the
    //       BEWLR geometry, cached per model / item. =====
    /** (pts: four floats per point — three coordinates, then the depth span along the thin axis;
     *  flatAxis: which axis is thin) */
    private record Points(float[] pts, int flatAxis) {}
    /**
     * Holds both BakedModel and Item keys. An empty Points marks "no usable geometry" so the build
     * is not repeated. This is a plain HashMap, so it relies on the single-thread use noted above.
     */
    private static final Map<Object, Points> GEOMETRY_CACHE = new HashMap<>();

    private static Points modelPoints(BakedModel model) {
        Points cached = GEOMETRY_CACHE.get(model);
        if (cached != null) return cached.pts().length == 0 ? null : cached;
        Points p = build(safeOf(model));
        GEOMETRY_CACHE.put(model, p);
        return p.pts().length == 0 ? null : p;
    }

    private static Points bewlrPoints(Item item) {
        Points cached = GEOMETRY_CACHE.get(item);
        if (cached != null) return cached.pts().length == 0 ? null : cached;
        List<Occupancy.Quad> quads = BewlrGeometry.cachedFor(item);
        // Not cached here, so the item is looked up again on later spawns until its geometry
        // exists.
        if (quads == null) return null; // no geometry yet → fall back this spawn
        Points p = build(Occupancy.fromQuads(quads, TextureAlpha.SOURCE));
        GEOMETRY_CACHE.put(item, p);
        return p.pts().length == 0 ? null : p;
    }

    private static Occupancy.Result safeOf(BakedModel model) {
        try {
            return Occupancy.fromQuads(ModelQuads.of(model), TextureAlpha.SOURCE);
        } catch (Throwable t) {
            return null; // model could not be read → 2D fallback
        }
    }

    /** Occupied cells → points (position plus depth span along the thin axis). */
    private static Points build(Occupancy.Result r) {
        // Empty results are still returned (and cached by callers) with axis 2. Only their empty
        // length matters.
        if (r == null) return new Points(new float[0], 2);
        int count = 0;
        for (boolean b : r.solid()) if (b) count++;
        if (count == 0) return new Points(new float[0], 2);
        // Cell size in model units, e.g. spanX 1.0 over w 16 gives 0.0625, so cell gx=0 is centred
        // at x0 + 0.03125.
        float ux = r.spanX() / r.w();
        float uy = r.spanY() / r.h();
        float[] built = new float[count * 4];
        int i = 0;
        for (int gy = 0; gy < r.h(); gy++) {
            for (int gx = 0; gx < r.w(); gx++) {
                int c = gy * r.w() + gx;
                if (!r.solid()[c]) continue;
                // cell centre in the footprint plane; grid rows run top-down
                float u = r.x0() + (gx + 0.5f) * ux;
                float v = r.y0() + r.spanY() - (gy + 0.5f) * uy;
                float w0 = r.wMin()[c];
                float span = r.wMax()[c] - w0;
                // u and v always fill the two non-thin axes in x, y, z order. The thin axis gets
                // the cell's minimum depth.
                switch (r.flatAxis()) {
                    case 0 -> { built[i++] = w0;  built[i++] = u;  built[i++] = v; }
                    case 1 -> { built[i++] = u;   built[i++] = w0; built[i++] = v; }
                    default -> { built[i++] = u;  built[i++] = v;  built[i++] = w0; }
                }
                built[i++] = span;
            }
        }
        return new Points(built, r.flatAxis());
    }

    /** 2D fallback: scan the model's particle sprite for opaque pixels, cache coords per sprite. */
    private static float[] forModel(BakedModel model) {
        if (model == null) return null;
        TextureAtlasSprite sprite;
        try {
            sprite = model.getParticleIcon();
        } catch (Throwable t) {
            return null;
        }
        if (sprite == null) return null;
        ResourceLocation key;
        try { key = sprite.contents().name(); } catch (Throwable t) { return null; }
        if (key == null) return null;
        // Failed or empty scans are stored as well, so each sprite name is scanned at most once
        // per cache lifetime.
        return CACHE.computeIfAbsent(key, k -> buildOpaque(sprite));
    }

    private static float[] buildOpaque(TextureAtlasSprite sprite) {
        try {
            SpriteContents contents = sprite.contents();
            NativeImage img = ((SpriteContentsAccessor) contents).cytador$getOriginalImage();
            if (img == null) return new float[0]; // empty → caller falls back to randomness
            int w = contents.width();
            int h = contents.height();
            // Only the first frame strip for animated sprites
            int sampleH = Math.min(h, w);
            int count = 0;
            for (int y = 0; y < sampleH; y++) {
                for (int x = 0; x < w; x++) {
                    // Alpha sits in the top byte of the packed pixel.
                    int a = (img.getPixelRGBA(x, y) >>> 24) & 0xFF;
                    if (a >= ALPHA_THRESHOLD) count++;
                }
            }
            if (count == 0) return new float[0];
            float[] out = new float[count * 2];
            int i = 0;
            for (int y = 0; y < sampleH; y++) {
                for (int x = 0; x < w; x++) {
                    int a = (img.getPixelRGBA(x, y) >>> 24) & 0xFF;
                    if (a >= ALPHA_THRESHOLD) {
                        // Normalised to [0, 1]. With w=16, x=0 maps to 0.03125.
                        out[i++] = (x + 0.5f) / w;
                        out[i++] = 1.0f - (y + 0.5f) / sampleH; // flip so v grows upward
                    }
                }
            }
            return out;
        } catch (Throwable t) {
            return new float[0];
        }
    }

    /**
     * Nothing else removes entries, so this must run whenever models or sprites change.
     */
    public static void invalidate() {
        CACHE.clear();
        GEOMETRY_CACHE.clear(); // drop the cached 3D points too
    }
}
