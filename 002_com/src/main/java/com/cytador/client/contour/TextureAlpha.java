package com.cytador.client.contour;

import com.cytador.geom.AlphaSource;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

/**
 * Source d'alpha (forme reelle des textures) pour
 * {@link com.cytador.geom.Occupancy}, lue dans le PNG de la texture.
 */
public final class TextureAlpha {
    private TextureAlpha() {}

    /** Source d'alpha adossee aux masques de PNG. */
    public static final AlphaSource SOURCE = tex -> {
        if (tex == null) return null;
        Mask m = of(class_2960.method_12829(tex));
        return m == null ? null : m::at;
    };

    /** Alpha minimal pour compter un pixel comme plein (filtre les semi-transparents). */
    private static final int ALPHA_MIN = 16;

    /** Masque de transparence d'un PNG, samplable en UV 0..1. */
    public record Mask(boolean[] opaque, int w, int h) {
        public boolean at(float u, float v) {
            if (u >= 0 && v >= 0 && !(u > 1) && !(v > 1)) {
                int x = Math.min(w - 1, Math.max(0, (int) (u * w)));
                int y = Math.min(h - 1, Math.max(0, (int) (v * h)));
                return opaque[y * w + x];
            }
            return false;
        }
    }

    private static final Mask FAILED = new Mask(new boolean[0], 0, 0);
    private static final Map<class_2960, Mask> CACHE = new HashMap<>();

    /** Masque memoise du PNG d'une texture (0..1), null si illisible. */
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
            Optional<class_3298> res = class_310.method_1551().method_1478().method_14486(loc);
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().method_14482(); class_1011 img = class_1011.method_4309(in)) {
                int w = img.method_4307();
                int h = img.method_4323();
                if (w <= 0 || h <= 0) return null;
                // Texture animee (un .mcmeta a cote) : ses images carrees sont empilees, le sprite n'en montre qu'une.
                class_2960 meta = class_2960.method_60655(loc.method_12836(), loc.method_12832() + ".mcmeta");
                if (class_310.method_1551().method_1478().method_14486(meta).isPresent()) h = Math.min(w, h);
                boolean[] opaque = new boolean[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        opaque[y * w + x] = ((img.method_4315(x, y) >>> 24) & 0xFF) >= ALPHA_MIN;
                    }
                }
                return new Mask(opaque, w, h);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /** Vide le cache des masques. */
    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * Texture du type de rendu, extraite de sa representation texte
     * ({@code texture[Optional[ns:path]]}). Null si non resoluble.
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
        } catch (Throwable t) {
            return null;
        }
    }
}
