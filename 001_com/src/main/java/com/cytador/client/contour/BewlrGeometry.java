package com.cytador.client.contour;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.client.BEWLRCapture;
import com.cytador.client.ItemReplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Geometry capture for items drawn by a code-driven renderer ({@link ItemReplay}):
 * the item's renderer is replayed into a RECORDING {@link VertexConsumer} (positions,
 * per-vertex UVs and the texture of the current render layer), and the captured
 * vertices are grouped into {@link ModelOccupancy.Quad}s. Pure CPU, no GL.
 */
public final class BewlrGeometry {

    /**
     * Hard cap per capture: 8192 vertices, at most 2048 quads. Vertices past it are silently
     * dropped.
     */
    private static final int MAX_VERTS = 8192;

    private BewlrGeometry() {}
    // Renderer class prefixes whose replay can't be traced; such items are
    // reported as not traceable.
    private static final String[] UNTRACEABLE = {
            "com.github.L_Ender.cataclysm.",
    };
    public static boolean isTraceable(ItemReplay r) {
        if (r == null) return false;
        String cls = r.getClass().getName();
        // Matched on the fully qualified class-name prefix of the renderer's runtime class.
        for (String p : UNTRACEABLE) if (cls.startsWith(p)) return false;
        return true;
    }

    /** Per-(item, display-context) cache.
     *  Empty list = "captured and nothing drawable" (don't retry). */
    private record Key(Item item, ItemDisplayContext ctx) {}
    /**
     * Plain HashMap with no synchronization. The key ignores stack components, so every stack of
     * the same item shares one capture per context.
     */
    private static final Map<Key, List<ModelOccupancy.Quad>> CACHE = new HashMap<>();

    /** Replay {@code renderer} for {@code stack} into a recording consumer and return
     *  the captured quads. Cached per item+context. {@code null} if the renderer draws
     *  nothing capturable. */
    public static List<ModelOccupancy.Quad> of(ItemReplay renderer, ItemStack stack, ItemDisplayContext ctx) {
        if (renderer == null || stack == null || stack.isEmpty()) return null;
        Key key = new Key(stack.getItem(), ctx);
        List<ModelOccupancy.Quad> cached = CACHE.get(key);
        // An empty list is a negative entry: the capture is not retried until clearCache().
        if (cached != null) return cached.isEmpty() ? null : cached;

        List<ModelOccupancy.Quad> quads = capture(renderer, stack, ctx);
        CACHE.put(key, quads);
        return quads.isEmpty() ? null : quads;
    }

    /** The cached surface of item {@code item} in ANY display context (first
     *  non-empty, first-person held preferred). Null if no context ever captured a
     *  surface for that item. */
    public static List<ModelOccupancy.Quad> cachedFor(Item item) {
        if (item == null) return null;
        List<ModelOccupancy.Quad> any = null;
        for (Map.Entry<Key, List<ModelOccupancy.Quad>> e : CACHE.entrySet()) {
            // HashMap order is unspecified. If no first-person entry exists, "any" is whichever
            // other non-empty context is visited last.
            if (e.getKey().item() != item || e.getValue().isEmpty()) continue;
            ItemDisplayContext ctx = e.getKey().ctx();
            if (ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    || ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) return e.getValue();
            any = e.getValue();
        }
        return any;
    }

    /** Drop all captured surfaces; they are re-captured lazily. */
    public static void clearCache() { CACHE.clear(); }

    // ── Capture ────────────────────────────────────────────────────────

    private static List<ModelOccupancy.Quad> capture(ItemReplay renderer, ItemStack stack, ItemDisplayContext ctx) {
        // Replay a copy of the stack with its enchantments (regular and stored) cleared.
        ItemStack stamp = stack.copy();
        stamp.set(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY);
        stamp.set(net.minecraft.core.component.DataComponents.STORED_ENCHANTMENTS,
                net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY);
        Recorder rec = new Recorder();
        boolean wasCapturing = BEWLRCapture.capturing;
        // Saved and restored in finally, so a capture nested inside another capture leaves the
        // flag on when it returns.
        BEWLRCapture.capturing = true;
        try {
            // Every requested render type retags the same recorder. All layers go into one vertex
            // stream, and each vertex keeps the texture that was current when it was added.
            MultiBufferSource buffers = rt -> { rec.layer(rt); return rec; };
            // A fresh PoseStack, so the captured positions carry only the transforms the renderer
            // applies itself. Light and overlay hardly matter, since the recorder drops colour and
            // lighting.
            renderer.render(stamp, ctx, new PoseStack(), buffers,
                    net.minecraft.client.renderer.LightTexture.FULL_BRIGHT,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        } catch (Throwable t) {
            // A renderer that throws during the replay yields an empty capture —
            // never crash the capture pass.
            return List.of();
        } finally { BEWLRCapture.capturing = wasCapturing; }
        // A throwing renderer returns List.of() above, which of() then caches as "nothing
        // drawable".
        return rec.toQuads();
    }

    // ── Recording consumer → per-quad positions + UV + tex ─────────────────

    private static final class Recorder implements VertexConsumer {
        /**
         * All three arrays start at 256 vertices: 768/3, 512/2 and 256.
         */
        private float[] xs = new float[768];                // n*3 (MAX_VERTS=8192 max, grow on demand)
        private int n = 0;                          // vertices (3 floats each)
        private float[] uvs = new float[512];               // per-vertex u,v
        private ResourceLocation[] texs = new ResourceLocation[256];
        private ResourceLocation tex;

        void layer(RenderType rt) { tex = TextureAlpha.locationOf(rt); }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            if (n >= MAX_VERTS) return this;                // bounded by MAX_VERTS; extra vertices are dropped
            // Growth is keyed on xs alone, and all three arrays double in step, so they keep the
            // same vertex capacity: 256, 512, 1024 and so on, up to 8192.
            if ((n + 1) * 3 > xs.length) {                  // grow on demand
                float[] nx = new float[Math.min(xs.length * 2, MAX_VERTS * 3)];
                System.arraycopy(xs, 0, nx, 0, n * 3); xs = nx;
                float[] nu = new float[Math.min(uvs.length * 2, MAX_VERTS * 2)];
                System.arraycopy(uvs, 0, nu, 0, n * 2); uvs = nu;
                ResourceLocation[] nt = new ResourceLocation[Math.min(texs.length * 2, MAX_VERTS)];
                System.arraycopy(texs, 0, nt, 0, n); texs = nt;
            }
            xs[n * 3] = x; xs[n * 3 + 1] = y; xs[n * 3 + 2] = z;
            texs[n] = tex;
            n++;
            return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) {
            // The UV goes to the most recently added vertex. A setUv before any addVertex is
            // ignored, and a vertex that never gets one keeps 0,0.
            if (n > 0) { uvs[(n - 1) * 2] = u; uvs[(n - 1) * 2 + 1] = v; }
            return this;
        }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

        /** Build quads from consecutive groups of 4 vertices; each quad takes the
         *  texture of its first vertex. */
        List<ModelOccupancy.Quad> toQuads() {
            // Trailing vertices that don't fill a quad are dropped; for example, 10 vertices give
            // 2 quads.
            int quads = n / 4;
            if (quads == 0) return List.of();
            List<ModelOccupancy.Quad> out = new ArrayList<>(quads);
            for (int q = 0; q < quads; q++) {
                // Planar layout: x0..x3, y0..y3, z0..z3, u0..u3, v0..v3, each component taking
                // four slots.
                float[] tri = new float[20];
                for (int i = 0; i < 4; i++) {
                    int v = q * 4 + i;
                    tri[i] = xs[v * 3]; tri[4 + i] = xs[v * 3 + 1]; tri[8 + i] = xs[v * 3 + 2];
                    tri[12 + i] = uvs[v * 2]; tri[16 + i] = uvs[v * 2 + 1];
                }
                out.add(new ModelOccupancy.Quad(tri, texs[q * 4]));
            }
            return out;
        }
    }
}
