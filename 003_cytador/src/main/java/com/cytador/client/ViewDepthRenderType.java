/*
 * Builds render types that write view depth into auxiliary framebuffers through two target states,
 * each binding its buffer on setup and rebinding the main target on teardown. ITEM_FB_TARGET feeds
 * only ITEM_DEPTH; OCCLUDER_FB_TARGET feeds the other three types. The helper fixes the untextured
 * viewDepth shader, so its callers choose only a name and a target, while ITEM_OCCLUDER_DEPTH
 * spells out its own textured chain. Both targets must stay declared above the fields that use
 * them because static fields initialize in textual order.
 */
package com.cytador.client;

import com.cytador.client.fb.ItemDepthFramebuffer;
import com.cytador.client.fb.MobBodyMaskFramebuffer;

import net.minecraft.class_1059;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4668;

/**
 * Render types that write view depth into auxiliary targets.
 *
 *  {@link #ITEM_DEPTH} draws into {@link ItemDepthFramebuffer}.
 *  {@link #OCCLUDER_DEPTH}, {@link #OCCLUDER_DEPTH_AUX} and {@link #ITEM_OCCLUDER_DEPTH}
 *  draw into {@link MobBodyMaskFramebuffer}.
 */
public final class ViewDepthRenderType {

    /**
     * Holds only static render types, so it is never instantiated.
     */
    private ViewDepthRenderType() {}

    /**
     * As with the outline target, setup counts a bind and a draw and teardown counts a bind, so
     * each use adds two binds and one draw.
     */
    private static final class_4668.class_4678 ITEM_FB_TARGET = new class_4668.class_4678(
            "astoutline_itemdepth_fb_target",
            () -> {
                PerfProbe.countFbBind();
                PerfProbe.countDraw();
                // The framebuffer is fetched on every setup, so its current target is used rather
                // than one captured at class initialization.
                ItemDepthFramebuffer.get().getTarget().method_1235(false);
            },
            () -> {
                PerfProbe.countFbBind();
                // Binds the main target unconditionally rather than restoring whatever was bound
                // before setup.
                net.minecraft.class_310.method_1551().method_1522().method_1235(false);
            }
    );

    /**
     * Shared by the occluder types, so all three switch to the body mask buffer and back with
     * identical counting.
     */
    private static final class_4668.class_4678 OCCLUDER_FB_TARGET = new class_4668.class_4678(
            "astoutline_occluder_fb_target",
            () -> {
                PerfProbe.countFbBind();
                PerfProbe.countDraw();
                // Fetched at setup time, the same as the item target.
                MobBodyMaskFramebuffer.get().getTarget().method_1235(false);
            },
            () -> {
                PerfProbe.countFbBind();
                net.minecraft.class_310.method_1551().method_1522().method_1235(false);
            }
    );

    /** Builds an untextured view-depth render type drawing into the given target. */
    private static class_1921 build(String name, class_4668.class_4678 target) {
        // State matches SILHOUETTE_SOLID_NO_DEPTH in SilhouetteRenderType except for the shader
        // supplier and the target.
        return class_1921.method_24049(
                name,
                class_290.field_1580,
                class_293.class_5596.field_27382,
                1536,
                false,
                false,
                class_1921.class_4688.method_23598()
                        .method_34578(new class_4668.class_5942(OutlineShaders::viewDepth))
                        .method_34577(class_4668.field_21378)
                        .method_23615(class_4668.field_21364)
                        .method_23604(class_4668.field_21348)
                        .method_23603(class_4668.field_21344)
                        .method_23608(class_4668.field_21384)
                        .method_23616(class_4668.field_21349)
                        .method_23610(target)
                        .method_23617(false)
        );
    }

    /**
     * The only type that draws into ItemDepthFramebuffer.
     */
    public static final class_1921 ITEM_DEPTH =
            build("astoutline_item_depth", ITEM_FB_TARGET);

    /**
     * OCCLUDER_DEPTH_AUX is built with the same target and shader as this one, so the two types
     * differ only by name.
     */
    public static final class_1921 OCCLUDER_DEPTH =
            build("astoutline_occluder_depth", OCCLUDER_FB_TARGET);

    /** Same state as {@link #OCCLUDER_DEPTH}, registered under its own name. */
    public static final class_1921 OCCLUDER_DEPTH_AUX =
            build("astoutline_occluder_depth_aux", OCCLUDER_FB_TARGET);

    /** Occluder depth for items: samples the block atlas with the item view-depth shader. */
    public static final class_1921 ITEM_OCCLUDER_DEPTH = class_1921.method_24049(
            "astoutline_item_occluder_depth",
            class_290.field_1580,
            class_293.class_5596.field_27382,
            1536,
            false,
            false,
            class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(OutlineShaders::viewDepthItem))
                    .method_34577(new class_4668.class_4683(class_1059.field_5275, false, false))
                    .method_23615(class_4668.field_21364)
                    .method_23604(class_4668.field_21348)
                    .method_23603(class_4668.field_21344)
                    .method_23608(class_4668.field_21384)
                    .method_23616(class_4668.field_21349)
                    .method_23610(OCCLUDER_FB_TARGET)
                    .method_23617(false)
    );
}
