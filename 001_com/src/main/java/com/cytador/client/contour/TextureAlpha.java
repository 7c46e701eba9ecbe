package com.cytador.client.contour;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Reads each sprite's opaque-alpha footprint so the model occluder can skip
 * transparent texels. Loads the sprite PNG from resources, collapses alpha to a
 * binary mask, and stays lazy + cached.
 */
public final class TextureAlpha {
    private TextureAlpha() {}

    /** Binary opaque-alpha mask. {@code opaque} is row-major, [y*w + x]. */
    public record Mask(boolean[] opaque, int w, int h) {
        /** Opacity at sprite-local u,v in [0,1]; false outside that range. */
        public boolean at(float u, float v) {
            if (!(u >= 0) || !(v >= 0) || u > 1 || v > 1) return false;
            int x = Math.min(w - 1, Math.max(0, (int) (u * w)));
            int y = Math.min(h - 1, Math.max(0, (int) (v * h)));
            return opaque[y * w + x];
        }
    }

    // Texels with alpha below this count as transparent.
    private static final int ALPHA_MIN = 0x10;
    private static final Mask FAILED = new Mask(new boolean[0], 0, 0);
    private static final Map<ResourceLocation, Mask> CACHE = new HashMap<>();

    /** Alpha mask for a texture PNG, or null if it can't be read. */
    public static Mask of(ResourceLocation loc) {
        if (loc == null) return null;
        Mask m = CACHE.get(loc);
        if (m != null) return m == FAILED ? null : m;
        Mask built = read(loc);
        CACHE.put(loc, built == null ? FAILED : built);
        return built;
    }

    private static Mask read(ResourceLocation loc) {
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(loc);
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(in)) {
                int w = img.getWidth(), h = img.getHeight();
                if (w <= 0 || h <= 0) return null;
                // An animated texture (a .mcmeta beside it) stacks its square frames: the sprite shows one of them.
                ResourceLocation meta = ResourceLocation.fromNamespaceAndPath(loc.getNamespace(), loc.getPath() + ".mcmeta");
                if (Minecraft.getInstance().getResourceManager().getResource(meta).isPresent()) h = Math.min(w, h);
                boolean[] mask = new boolean[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int a = (img.getPixelRGBA(x, y) >>> 24) & 0xFF;
                        mask[y * w + x] = a >= ALPHA_MIN;
                    }
                }
                return new Mask(mask, w, h);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /** Drop the cache. */
    public static void clearCache() {
        CACHE.clear();
    }

    /** Pull the texture ResourceLocation out of a RenderType's toString by
     *  parsing the text ("... texture[Optional[ns:path]] ..."). Null if absent. */
    public static ResourceLocation locationOf(Object renderType) {
        if (renderType == null) return null;
        try {
            String s = String.valueOf(renderType);
            int i = s.indexOf("texture[Optional[");
            if (i < 0) return null;
            int start = i + "texture[Optional[".length();
            int end = s.indexOf(']', start);
            if (end <= start) return null;
            return ResourceLocation.tryParse(s.substring(start, end));
        } catch (Throwable t) {
            return null;
        }
    }
}
