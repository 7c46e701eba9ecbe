/*
 * Builds a fixed set of render types, plus a memoized factory for per-texture ones, that all route
 * drawing away from the main framebuffer into the outline framebuffer through the shared target
 * state OUR_FB_TARGET. Each type comes from the same builder chain and differs only in shader
 * supplier, texture state, the method_23616 argument and, for the cutout factory, the method_23603
 * argument. OUR_FB_TARGET must stay declared above the fields that read it, since static fields
 * initialize in textual order during class loading.
 */
package com.cytador.client;

import com.cytador.client.fb.OutlineFramebuffer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1059;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;

/**
 * Render types for the silhouette pass. All of them draw into the outline
 * framebuffer through {@link #OUR_FB_TARGET}.
 *
 *  - {@code SILHOUETTE*} samples the block atlas with the silhouette shader.
 *  - {@code SILHOUETTE_SOLID*} uses the solid silhouette shader without a texture.
 *  - {@code *_NO_DEPTH} variants differ only in their write-mask state.
 *  - {@link #solidTextured} builds cutout variants for arbitrary textures.
 */
public final class SilhouetteRenderType {

    /**
     * Holds only static render types, so it is never instantiated.
     */
    private SilhouetteRenderType() {}

    /** Binds the outline framebuffer on setup and the main framebuffer again on
     *  teardown; both transitions are counted by {@link PerfProbe}. */
    private
    static final class_4668.class_4678 OUR_FB_TARGET = new class_4668.class_4678(
            "astoutline_fb_target",
            () -> {
                // Setup counts one bind and one draw while teardown counts only a bind, so each
                // use of a type here raises the bind counter by two and the draw counter by one.
                PerfProbe.countFbBind();
                PerfProbe.countDraw();
                // OutlineFramebuffer.get() runs on every setup, so the target is looked up when
                // drawing starts rather than captured once at class initialization.
                OutlineFramebuffer.get().getTarget().method_1235(false);
            },
            () -> {
                // Teardown is the second bind counted for this use.
                PerfProbe.countFbBind();
                // The main target is bound no matter which target was bound before setup, so a
                // target active earlier is not restored.
                net.minecraft.class_310.method_1551().method_1522().method_1235(false);
            }
    );

    /**
     * This is the only textured type among the fixed fields: it samples class_1059.field_5275 with
     * the silhouette shader, and all other state is repeated in the variants below.
     */
    public static final class_1921 SILHOUETTE = class_1921.method_24049(
            "astoutline_silhouette",
            class_290.field_1580,
            class_293.class_5596.field_27382,
            1536,
            false,
            false,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(OutlineShaders::silhouette))
                    .method_34577(new class_4668.class_4683(class_1059.field_5275, false, false))
                    .method_23615(class_4668.field_21364)
                    .method_23604(class_4668.field_21348)
                    .method_23603(class_4668.field_21344)
                    .method_23608(class_4668.field_21384)
                    .method_23616(class_4668.field_21350)
                    .method_23610(OUR_FB_TARGET)
                    .method_23617(false)
    );

    /**
     * Differs from SILHOUETTE only in shader supplier and in using texture state field_21378
     * instead of an atlas texture.
     */
    public static final class_1921 SILHOUETTE_SOLID = class_1921.method_24049(
            "astoutline_silhouette_solid",
            class_290.field_1580,
            class_293.class_5596.field_27382,
            1536,
            false,
            false,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(OutlineShaders::silhouetteSolid))
                    .method_34577(class_4668.field_21378)
                    .method_23615(class_4668.field_21364)
                    .method_23604(class_4668.field_21348)
                    .method_23603(class_4668.field_21344)
                    .method_23608(class_4668.field_21384)
                    .method_23616(class_4668.field_21350)
                    .method_23610(OUR_FB_TARGET)
                    .method_23617(false)
    );

    /** Same state as {@link #SILHOUETTE_SOLID}, registered under its own name. */
    public static final class_1921 SILHOUETTE_SOLID_AUX = class_1921.method_24049(
            "astoutline_silhouette_solid_aux",
            class_290.field_1580,
            class_293.class_5596.field_27382,
            1536, false, false,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(OutlineShaders::silhouetteSolid))
                    .method_34577(class_4668.field_21378)
                    .method_23615(class_4668.field_21364)
                    .method_23604(class_4668.field_21348)
                    .method_23603(class_4668.field_21344)
                    .method_23608(class_4668.field_21384)
                    .method_23616(class_4668.field_21350)
                    .method_23610(OUR_FB_TARGET)
                    .method_23617(false)
    );

    /**
     * Identical to SILHOUETTE except that method_23616 receives field_21349 instead of
     * field_21350.
     */
    public static final class_1921 SILHOUETTE_NO_DEPTH = class_1921.method_24049(
            "astoutline_silhouette_no_depth",
            class_290.field_1580,
            class_293.class_5596.field_27382,
            1536,
            false,
            false,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(OutlineShaders::silhouette))
                    .method_34577(new class_4668.class_4683(class_1059.field_5275, false, false))
                    .method_23615(class_4668.field_21364)
                    .method_23604(class_4668.field_21348)
                    .method_23603(class_4668.field_21344)
                    .method_23608(class_4668.field_21384)
                    .method_23616(class_4668.field_21349)
                    .method_23610(OUR_FB_TARGET)
                    .method_23617(false)
    );

    /**
     * Identical to SILHOUETTE_SOLID except that method_23616 receives field_21349 instead of
     * field_21350.
     */
    public static final class_1921 SILHOUETTE_SOLID_NO_DEPTH = class_1921.method_24049(
            "astoutline_silhouette_solid_no_depth",
            class_290.field_1580,
            class_293.class_5596.field_27382,
            1536,
            false,
            false,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(OutlineShaders::silhouetteSolid))
                    .method_34577(class_4668.field_21378)
                    .method_23615(class_4668.field_21364)
                    .method_23604(class_4668.field_21348)
                    .method_23603(class_4668.field_21344)
                    .method_23608(class_4668.field_21384)
                    .method_23616(class_4668.field_21349)
                    .method_23610(OUR_FB_TARGET)
                    .method_23617(false)
    );

    /**
     * Same builder state as SILHOUETTE_SOLID_NO_DEPTH, differing only in its name string.
     */
    public static final class_1921 SILHOUETTE_SOLID_AUX_NO_DEPTH = class_1921.method_24049(
            "astoutline_silhouette_solid_aux_no_depth",
            class_290.field_1580, class_293.class_5596.field_27382, 1536, false, false,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(OutlineShaders::silhouetteSolid))
                    .method_34577(class_4668.field_21378)
                    .method_23615(class_4668.field_21364)
                    .method_23604(class_4668.field_21348)
                    .method_23603(class_4668.field_21344)
                    .method_23608(class_4668.field_21384)
                    .method_23616(class_4668.field_21349)
                    .method_23610(OUR_FB_TARGET)
                    .method_23617(false)
    );

    /** Per-texture memo of cutout silhouette render types, keyed by texture and flags,
     *  so each distinct key reuses one render type instance. */
    private static final Map<String, class_1921> TEXTURED_CACHE = new ConcurrentHashMap<>();
    /**
     * Supplies the numeric suffix for generated names; a number is taken only when a new key is
     * built, so the first texture key yields astoutline_sil_cutout_0 and the next new key
     * astoutline_sil_cutout_1.
     */
    private static final AtomicInteger TEXTURED_ID = new AtomicInteger();

    /**
     * noDepth and aux enter only the cache key, not the builder chain, so the up to four instances
     * for one texture carry the same state and differ only in name; every one uses the cutout
     * shader, method_23603 with field_21345 and method_23616 with field_21349.
     */
    public static class_1921 solidTextured(class_2960 tex, boolean noDepth, boolean aux) {
        // For texture ns:path with noDepth true and aux false the key is "ns:path|nd|b"; the
        // separators keep the flag combinations of one texture on distinct keys.
        String key = tex + "|" + (noDepth ? "nd" : "d") + "|" + (aux ? "a" : "b");
        // ConcurrentHashMap.computeIfAbsent runs the builder at most once per key even under
        // concurrent calls, so callers with the same key share one instance and one ID, and later
        // calls return the cached instance without building.
        return TEXTURED_CACHE.computeIfAbsent(key, k -> class_1921.method_24049(
                "astoutline_sil_cutout_" + TEXTURED_ID.getAndIncrement(),
                class_290.field_1580, class_293.class_5596.field_27382, 1536, false, false,
                class_1921.class_4688.method_23598()
                        .method_34578(new class_4668.class_5942(OutlineShaders::silhouetteSolidCutout))
                        .method_34577(new class_4668.class_4683(tex, false, false))
                        .method_23615(class_4668.field_21364)
                        .method_23604(class_4668.field_21348)
                        .method_23603(class_4668.field_21345)
                        .method_23608(class_4668.field_21384)
                        .method_23616(class_4668.field_21349)
                        .method_23610(OUR_FB_TARGET)
                        .method_23617(false)
        ));
    }

}
