package com.cytador.client.contour;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

/**
 * Decodes a sprite texture into a binary coverage mask, so the occupancy
 * rasteriser can punch transparent-texel holes through a quad.
 *
 * <p>The PNG is read through the resource manager on first demand and cached
 * per texture; a texture that cannot be read yields no mask, and the caller
 * treats the quad as fully opaque.
 */
public final class TextureAlpha {

    /** Row-major (top-to-bottom) coverage mask; {@code opaque[y * w + x]}. */
    public record Mask(boolean[] opaque, int w, int h) {
        /**
         * True when (u, v) lands on an opaque texel. Outside the UV square
         * ({@code 0..1}) counts as transparent.
         */
        public boolean at(float u, float v) {
            if (!(u >= 0f) || !(v >= 0f) || u > 1f || v > 1f) return false;
            int x = Math.min(w - 1, Math.max(0, (int) (u * w)));
            int y = Math.min(h - 1, Math.max(0, (int) (v * h)));
            return opaque[y * w + x];
        }
    }

    // below this alpha a texel belongs to the hole set
    private static final int ALPHA_MIN = 16;

    private static final Mask FAILED = new Mask(new boolean[0], 0, 0);
    private static final Map<class_2960, Mask> CACHE = new HashMap<>();

    private TextureAlpha() {}

    /** Cached coverage mask for a texture location, or null when unreadable. */
    public static Mask of(class_2960 loc) {
        if (loc == null) return null;
        Mask cached = CACHE.get(loc);
        if (cached != null) return cached == FAILED ? null : cached;
        Mask built = read(loc);
        CACHE.put(loc, built == null ? FAILED : built);
        return built;
    }

    private static Mask read(class_2960 loc) {
        try {
            Optional<class_3298> res =
                    class_310.method_1551().method_1478().method_14486(loc);
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().method_14482();
                 class_1011 img = class_1011.method_4309(in)) {
                int w = img.method_4307(), h = img.method_4323();
                if (w <= 0 || h <= 0) return null;
                // an animated texture (a .mcmeta beside it) stacks its square frames: the sprite shows one of them
                class_2960 meta = class_2960.method_60655(loc.method_12836(), loc.method_12832() + ".mcmeta");
                if (class_310.method_1551().method_1478().method_14486(meta).isPresent()) h = Math.min(w, h);
                boolean[] opaque = new boolean[w * h];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        opaque[y * w + x] = ((img.method_4315(x, y) >>> 24) & 0xFF) >= ALPHA_MIN;
                return new Mask(opaque, w, h);
            }
        } catch (Throwable ignored) {
            return null; // never let a decode failure break the render pass
        }
    }

    /** Drop the mask cache (e.g. on resource reload). */
    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * The texture location a render type samples, parsed from its
     * {@code texture[Optional[ns:path]]} debug string.
     * Null when the string names no texture.
     */
    public static class_2960 locationOf(Object renderType) {
        if (renderType == null) return null;
        try {
            String s = String.valueOf(renderType);
            int i = s.indexOf("texture[Optional[");
            if (i < 0) return null;
            int start = i + "texture[Optional[".length();
            int end = s.indexOf(']', start);
            if (end <= start) return null;
            return class_2960.method_12829(s.substring(start, end));
        } catch (Throwable ignored) {
            return null;
        }
    }
}
