package com.cytador.client.contour;

import com.mojang.blaze3d.platform.NativeImage;
import com.cytador.geom.AlphaSource;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Lit l'alpha d'une texture. Un quad porte son sprite, et le masque de silhouette en a
 * besoin pour savoir où la découpe laisse passer le fond. Le PNG est décodé via
 * {@link NativeImage} et réduit à une grille binaire.
 *
 * <p>On le lit au premier usage puis on le range en mémoire, parce qu'on ne va pas
 * rouvrir un PNG à chaque tri. {@link #clearCache} vide cette mémoire.</p>
 */
public final class TextureAlpha {

    /** Le chemin de texture vers un lecteur d'alpha, ou null si la texture n'est pas lisible. */
    public static final AlphaSource SOURCE = tex -> {
        if (tex == null) return null;
        Mask m = of(ResourceLocation.tryParse(tex));
        return m == null ? null : m::at;
    };

    /** Seuil en dessous duquel on considère le pixel comme laissant passer le fond. */
    private static final int ALPHA_MIN = 16;

    private TextureAlpha() {}

    /** Une grille d'alpha binaire. */
    public record Mask(boolean[] opaque, int w, int h) {
        public boolean at(float u, float v) {
            if (!(u >= 0) || !(v >= 0) || u > 1 || v > 1) return false;
            int x = Math.min(w - 1, Math.max(0, (int) (u * w)));
            int y = Math.min(h - 1, Math.max(0, (int) (v * h)));
            return opaque[y * w + x];
        }
    }

    /** Une entrée FAILED remplace les valeurs null : on ne va pas réessayer une texture
     * perdue à chaque quad. */
    private static final Mask FAILED = new Mask(new boolean[0], 0, 0);

    private static final Map<ResourceLocation, Mask> CACHE = new HashMap<>();

    /** Le masque de cette texture, lu au premier appel ; null si elle est introuvable. */
    public static Mask of(ResourceLocation loc) {
        if (loc == null) return null;
        Mask cached = CACHE.get(loc);
        if (cached != null) return cached == FAILED ? null : cached;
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
                // Texture animée (un .mcmeta à côté) : ses images carrées sont empilées, le sprite n'en montre qu'une.
                ResourceLocation meta = ResourceLocation.fromNamespaceAndPath(loc.getNamespace(), loc.getPath() + ".mcmeta");
                if (Minecraft.getInstance().getResourceManager().getResource(meta).isPresent()) h = Math.min(w, h);
                boolean[] opaque = new boolean[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int a = (img.getPixelRGBA(x, y) >>> 24) & 0xFF;
                        opaque[y * w + x] = a >= ALPHA_MIN;
                    }
                }
                return new Mask(opaque, w, h);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /** Vide les masques déjà lus. */
    public static void clearCache() { CACHE.clear(); }

    /**
     * L'identifiant de texture d'un {@code RenderType}, ou null. On le lit dans la forme
     * textuelle du type rendu, entre {@code texture[Optional[} et le {@code ]} suivant.
     */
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
