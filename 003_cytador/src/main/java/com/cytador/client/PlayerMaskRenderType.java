package com.cytador.client;

import com.cytador.client.fb.PlayerMaskFramebuffer;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4668;

/**
 * RenderType used to rasterize into {@link PlayerMaskFramebuffer} instead of the
 * main target.
 */
public final class PlayerMaskRenderType {

    private PlayerMaskRenderType() { }

    /**
     * Binds our mask framebuffer for the draw and rebinds the main target afterwards;
     * the binds and the draw are counted in {@link PerfProbe}.
     */
    private static final class_4668.class_4678 MASK_FB_TARGET = new class_4668.class_4678(
            "astoutline_mask_fb_target",
            () -> {
                // The draw is counted in the setup, so each batch drawn with this target counts as
                // one draw.
                PerfProbe.countFbBind();
                PerfProbe.countDraw();
                PlayerMaskFramebuffer.get().getTarget().method_1235(false);
            },
            () -> {
                // Restoring the main target here keeps later render types from drawing into the
                // mask.
                PerfProbe.countFbBind();
                class_310.method_1551().method_1522().method_1235(false);
            }
    );

    /**
     * MASK_FB_TARGET is declared above MASK and MASK_AUX because static initializers run in
     * textual order; moved below them, build would receive null.
     */
    private static class_1921 build(String name) {
        return class_1921.method_24049(
                name,
                class_290.field_1580,
                class_293.class_5596.field_27382,
                1536, false, false,
                class_1921.class_4688.method_23598()
                        .method_34578(new class_4668.class_5942(OutlineShaders::playerMask))
                        .method_34577(class_4668.field_21378)
                        .method_23615(class_4668.field_21364)
                        .method_23604(class_4668.field_21346)
                        .method_23603(class_4668.field_21344)
                        .method_23608(class_4668.field_21384)
                        .method_23616(class_4668.field_21350)
                        .method_23610(MASK_FB_TARGET)
                        .method_23617(false)
        );
    }

    /** Player mask render type. */
    public static final class_1921 MASK = build("astoutline_player_mask");

    /** Second mask pipeline, same state as {@link #MASK} under its own name. */
    public static final class_1921 MASK_AUX = build("astoutline_player_mask_aux");
}
