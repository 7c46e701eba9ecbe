package com.cytador.client.contour;

import com.cytador.client.BEWLRCapture;
import com.cytador.client.ItemReplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_811;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

/**
 * Extrait la géométrie d'un item à BEWLR par «trace» : le renderer de l'item
 * est invoqué sur une PoseStack neutre avec une source de buffers traçante
 * (flag {@link BEWLRCapture#capturing} activé pendant l'appel), et les sommets
 * émis sont regroupés en quads.
 *
 * <p>Cache par (item, contexte).
 */
public final class BewlrGeometry {
    private BewlrGeometry() {}

    /** Préfixes de classes de renderers jamais tracés. */
    private static final String[] UNTRACEABLE = { "com.github.L_Ender.cataclysm." };

    public static boolean isTraceable(ItemReplay renderer) {
        // Matching is by class-name prefix, so every renderer under a listed package is excluded.
        if (renderer == null) return false;
        String cls = renderer.getClass().getName();
        for (String prefix : UNTRACEABLE)
            if (cls.startsWith(prefix)) return false;
        return true;
    }

    /** Cap dur de sommets tracés par item. */
    private static final int MAX_VERTS = 8192;

    /**
     * The key holds the item, not the stack, so stacks of one item with different components share
     * a single trace.
     */
    private record Key(class_1792 item, class_811 ctx) {}

    private static final Map<Key, List<ModelOccupancy.Quad>> CACHE = new HashMap<>();

    /**
     * Quads du contour de {@code stack} (non-vide) dans {@code ctx}, traçant
     * le renderer MAINTENANT si absent du cache. Un résultat vide est aussi
     * mis en cache ; dans ce cas {@code null} est renvoyé.
     */
    public static List<ModelOccupancy.Quad> of(ItemReplay renderer, class_1799 stack,
                                               class_811 ctx) {
        if (renderer == null || stack == null || stack.method_7960()) return null;
        Key key = new Key(stack.method_7909(), ctx);
        List<ModelOccupancy.Quad> cached = CACHE.get(key);
        // An empty list is a cached negative result. It is reported as null and never retraced
        // until clearCache.
        if (cached != null) return cached.isEmpty() ? null : cached;
        List<ModelOccupancy.Quad> quads = capture(renderer, stack, ctx);
        CACHE.put(key, quads);
        return quads.isEmpty() ? null : quads;
    }

    /**
     * Une seule trace : pose NEUTRE, source traçante, capture active.
     * Liste vide si le renderer lève une exception.
     */
    private static List<ModelOccupancy.Quad> capture(ItemReplay renderer, class_1799 stack,
                                                     class_811 ctx) {
        // Copie dont les enchantements (stockés ou non) sont vidés.
        class_1799 clean = stack.method_7972();
        // The cache key ignores components, so the trace is taken from a copy without enchantments
        // to keep it independent of them. The caller's stack is left unchanged.
        clean.method_57379(class_9334.field_49633, class_9304.field_49385);
        clean.method_57379(class_9334.field_49643, class_9304.field_49385);
        Recorder rec = new Recorder();
        // The previous flag is saved and restored instead of reset, so a trace started during
        // another capture does not end it.
        boolean wasCapturing = BEWLRCapture.capturing;
        BEWLRCapture.capturing = true;
        try {
            class_4597 source = rt -> { rec.layer(rt); return rec; };
            // Pleine lumière, pas d'overlay.
            renderer.render(clean, ctx, new class_4587(), source,
                    15728880,
                    class_4608.field_21444);
        } catch (Throwable t) {
            // The empty list is cached by the caller, so a throwing renderer is not retraced.
            return List.of();
        } finally {
            BEWLRCapture.capturing = wasCapturing;
        }
        return rec.toQuads();
    }

    /**
     * Un contour déjà en cache pour cet item, dans N'IMPORTE QUEL contexte.
     * Préfère un contexte première personne (main droite ou gauche) ; sinon
     * n'importe quel autre contexte non vide. {@code null} si l'item n'a
     * encore aucune trace non vide.
     */
    public static List<ModelOccupancy.Quad> cachedFor(class_1792 item) {
        if (item == null) return null;
        List<ModelOccupancy.Quad> any = null;
        for (var e : CACHE.entrySet()) {
            if (e.getKey().item() != item || e.getValue().isEmpty()) continue;
            var ctx = e.getKey().ctx();
            // A first-person context returns immediately. Otherwise the last non-empty entry met
            // wins, and HashMap order is unspecified.
            if (ctx == class_811.field_4322
                    || ctx == class_811.field_4321) {
                return e.getValue();
            }
            any = e.getValue();
        }
        return any;
    }

    /** Purge l'intégralité des traces. */
    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * VertexConsumer traçant : la position ouvre un vertex, l'uv qui suit est
     * attribuée au vertex le plus récent. 4 vertex consécutifs = 1 quad.
     * Couleur, overlay, lumière et normale sont ignorées.
     */
    private static final class Recorder implements class_4588 {
        // 3 floats position + 2 floats uv + 1 texture par vertex ; croissance
        // par doublement, bornée par MAX_VERTS.
        private float[] xs = new float[768];
        /**
         * Initial capacity is 256 vertices for all three arrays (768/3, 512/2, 256). Doubling five
         * times reaches exactly 8192.
         */
        private int n;
        private float[] uvs = new float[512];
        private class_2960[] texs = new class_2960[256]; // texture du layer, par vertex
        private class_2960 tex; // layer courant — posé par layer(), lu par la position

        /** Layer ouvert : mémorise sa texture pour ses vertex. */
        void layer(class_1921 rt) {
            tex = TextureAlpha.locationOf(rt);
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            // Vertices beyond MAX_VERTS are dropped silently, so a very large model yields a
            // truncated trace.
            if (n >= MAX_VERTS) return this;
            // All three arrays grow together, so index n stays valid in each of them.
            if ((n + 1) * 3 > xs.length) {
                // Croissance bornée par MAX_VERTS.
                int cap = Math.min(xs.length * 2, MAX_VERTS * 3);
                float[] bigger = new float[cap];
                System.arraycopy(xs, 0, bigger, 0, n * 3);
                xs = bigger;
                float[] biggerUv = new float[Math.min(uvs.length * 2, MAX_VERTS * 2)];
                System.arraycopy(uvs, 0, biggerUv, 0, n * 2);
                uvs = biggerUv;
                class_2960[] biggerTex = new class_2960[Math.min(texs.length * 2, MAX_VERTS)];
                System.arraycopy(texs, 0, biggerTex, 0, n);
                texs = biggerTex;
            }
            xs[n * 3] = x; xs[n * 3 + 1] = y; xs[n * 3 + 2] = z;
            texs[n] = tex;
            n++;
            return this;
        }

        @Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }

        @Override
        public class_4588 method_22913(float u, float v) {
            // A uv arriving before any position is dropped. A vertex that never gets a uv keeps
            // 0,0.
            if (n > 0) { // uv du vertex le plus récent
                uvs[(n - 1) * 2] = u;
                uvs[(n - 1) * 2 + 1] = v;
            }
            return this;
        }

        @Override public class_4588 method_60796(int u, int v) { return this; }
        @Override public class_4588 method_22921(int u, int v) { return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { return this; }

        List<ModelOccupancy.Quad> toQuads() {
            // Leftover vertices are discarded. For example, 10 vertices give 2 quads and the last
            // 2 are lost.
            int quadCount = n / 4;
            if (quadCount == 0) return List.of();
            List<ModelOccupancy.Quad> out = new ArrayList<>(quadCount);
            for (int q = 0; q < quadCount; q++) {
                // The layout is component-major: x0..x3, y0..y3, z0..z3, u0..u3, v0..v3.
                float[] f = new float[20];
                for (int i = 0; i < 4; i++) {
                    int v = q * 4 + i;
                    f[i]         = xs[v * 3];
                    f[4 + i]     = xs[v * 3 + 1];
                    f[8 + i]     = xs[v * 3 + 2];
                    f[12 + i]    = uvs[v * 2];
                    f[16 + i]    = uvs[v * 2 + 1];
                }
                // 1 texture par quad = celle de son 1er vertex.
                out.add(new ModelOccupancy.Quad(f, texs[q * 4]));
            }
            return out;
        }
    }
}
