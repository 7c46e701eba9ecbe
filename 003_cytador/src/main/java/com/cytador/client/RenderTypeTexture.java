package com.cytador.client;

import com.cytador.mixin.CompositeRenderTypeAccessor;
import com.cytador.mixin.CompositeStateAccessor;
import com.cytador.mixin.EmptyTextureStateShardAccessor;

import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4668;

/**
 * Reads the cutout texture and the transparency state of a composite
 * RenderType through the mixin accessors.
 */
public final class RenderTypeTexture {

    private RenderTypeTexture() {}

    /**
     * The RenderType's cutout texture, or null if it binds none or if
     * extraction fails. Never throws.
     */
    public static class_2960 extract(class_1921 rt) {
        if (rt == null) return null;
        try {
            if (!(rt instanceof CompositeRenderTypeAccessor cra)) return null;
            class_1921.class_4688 cs = cra.cytador$getState();
            if (cs == null) return null;
            class_4668.class_5939 ts =
                    ((CompositeStateAccessor) (Object) cs).cytador$getTextureState();
            if (ts == null) return null;
            Optional<class_2960> tex =
                    ((EmptyTextureStateShardAccessor) ts).cytador$cutoutTexture();
            return tex.orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * True when the RenderType's transparency state is one accepted for a body
     * draw-call (no transparency or translucent transparency). Never throws.
     */
    public static boolean isBodyPass(class_1921 rt) {
        if (rt == null) return false;
        try {
            if (!(rt instanceof CompositeRenderTypeAccessor cra)) return false;
            class_1921.class_4688 cs = cra.cytador$getState();
            if (cs == null) return false;
            class_4668.class_4685 tp =
                    ((CompositeStateAccessor) (Object) cs).cytador$getTransparencyState();
            return accepted(tp);
        } catch (Throwable t) {
            return false;
        }
    }

    // Matched by name for shard instances other than the two vanilla constants.
    private static final Set<String> BODY_TRANSPARENCY =
            Set.of("no_transparency", "translucent_transparency");

    private static boolean accepted(class_4668.class_4685 tp) {
        if (tp == null) return false;
        // Identity is checked against the two shared shards first. Other instances match only if
        // their string form is one of the listed names.
        return tp == class_4668.field_21364
                || tp == class_4668.field_21370
                || BODY_TRANSPARENCY.contains(String.valueOf(tp));
    }

}
