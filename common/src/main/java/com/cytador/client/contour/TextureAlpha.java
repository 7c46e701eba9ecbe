package com.cytador.client.contour;

import com.mojang.blaze3d.platform.NativeImage;
import com.cytador.geom.AlphaSource;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Loads a texture and exposes its opacity, for shape extraction.
 *
 * <p>The texture is read from the {@code ResourceManager} and decoded with
 * {@link NativeImage#read}, then closed — only the derived boolean mask is kept.
 * {@link #of} caches by location.
 *
 * <p>{@link #SOURCE} is the {@link AlphaSource} for the {@link com.cytador.geom.Occupancy}
 * extractor: given a texture resource string it returns a sampler, or {@code null} for a
 * texture that can't be loaded.
 */
public final class TextureAlpha {
    private TextureAlpha() {}

    /** Sample the opacity of a texture resource string, or {@code null} if unreadable. */
    public static final AlphaSource SOURCE = tex -> {
        if (tex == null) return null;
        Mask m = of(Identifier.tryParse(tex));
        return m == null ? null : m::at;
    };

    /** A loaded opaque-mask. {@link #at} takes normalized UV floats; outside [0, 1] (or NaN) is transparent. */
    public record Mask(boolean[] opaque, int w, int h) {
        public boolean at(float u, float v) {
            if (!(u >= 0 && v >= 0 && u <= 1 && v <= 1)) return false;
            int x = Math.min(w - 1, Math.max(0, (int) (u * w)));
            int y = Math.min(h - 1, Math.max(0, (int) (v * h)));
            return opaque[y * w + x];
        }
    }

    /** Pixels with alpha at or above this are opaque. */
    private static final int ALPHA_MIN = 16;

    /** Sentinel for "tried and failed" so a missing texture isn't re-read every lookup. */
    private static final Mask FAILED = new Mask(new boolean[0], 0, 0);

    private static final Map<Identifier, Mask> CACHE = new HashMap<>();

    /** Opaque-mask for {@code loc}, or {@code null}. Cached per location; never retries a failure. */
    public static Mask of(Identifier loc) {
        if (loc == null) return null;

        Mask cached = CACHE.get(loc);
        if (cached != null) return cached == FAILED ? null : cached;

        Mask built = read(loc);
        CACHE.put(loc, built == null ? FAILED : built);
        return built;
    }

    /** Read + decode a texture by location, or {@code null} on any miss. */
    private static Mask read(Identifier loc) {
        try {
            Optional<Resource> res =
                    Minecraft.getInstance().getResourceManager().getResource(loc);
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(in)) {
                int w = img.getWidth(), h = img.getHeight();
                if (w <= 0 || h <= 0) return null;
                // An animated texture (a .mcmeta beside it) stacks its square frames: the sprite shows one of them.
                Identifier meta = Identifier.fromNamespaceAndPath(loc.getNamespace(), loc.getPath() + ".mcmeta");
                if (Minecraft.getInstance().getResourceManager().getResource(meta).isPresent()) h = Math.min(w, h);
                boolean[] opaque = new boolean[w * h];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        opaque[y * w + x] = ((img.getPixel(x, y) >>> 24) & 0xFF) >= ALPHA_MIN;
                return new Mask(opaque, w, h);
            }
        } catch (Throwable t) {
            // Unreadable or undecodable texture: treat as "no mask".
            return null;
        }
    }

    /** Drop the cached masks. */
    public static void clearCache() { CACHE.clear(); }

    /** Recover the texture {@link Identifier} from a render type's string form, or
     *  {@code null} if not determinable. */
    public static Identifier locationOf(Object renderType) {
        if (renderType == null) return null;
        try {
            String s = String.valueOf(renderType); // looks for "texture[Optional[<id>]"
            int i = s.indexOf("texture[Optional[");
            if (i < 0) return null;
            int start = i + "texture[Optional[".length();
            int end = s.indexOf(']', start);
            if (end <= start) return null;
            return Identifier.tryParse(s.substring(start, end));
        } catch (Throwable t) {
            return null;
        }
    }
}
