package com.cytador.client;

import com.cytador.mixin.CompositeRenderTypeAccessor;
import com.cytador.mixin.CompositeStateAccessor;
import com.cytador.mixin.EmptyTextureStateShardAccessor;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads the texture and transparency state out of composite {@link RenderType}s
 * through accessor mixins. Any failure yields a neutral result instead of throwing.
 */
public final class RenderTypeTexture {

    private RenderTypeTexture() {}

    /**
     * The {@code textureState} texture of a composite {@code rt}, or {@code null} if it is
     * not a composite, carries no texture, or cannot be read.
     */
    public static ResourceLocation extract(RenderType rt) {
        if (rt == null) return null;
        try {
            if (!(rt instanceof CompositeRenderTypeAccessor cra)) return null; // non-composite types expose no state
            RenderType.CompositeState cs = cra.cytador$getState();
            if (cs == null) return null;
            RenderStateShard.EmptyTextureStateShard ts =
                    ((CompositeStateAccessor) (Object) cs).cytador$getTextureState();
            if (ts == null) return null;
            // An empty texture Optional maps to null.
            return ((EmptyTextureStateShardAccessor) ts).cytador$cutoutTexture().orElse(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Whether {@code rt} is a composite render type with no or translucent transparency,
     * i.e. an ordinary surface pass worth drawing as the outline body.
     */
    public static boolean isBodyPass(RenderType rt) {
        if (rt == null) return false;
        try {
            if (!(rt instanceof CompositeRenderTypeAccessor cra)) return false; // non-composite types expose no state
            RenderType.CompositeState cs = cra.cytador$getState();
            if (cs == null) return false;
            RenderStateShard.TransparencyStateShard tp =
                    ((CompositeStateAccessor) (Object) cs).cytador$getTransparencyState();
            // This compares by identity against the shared shard constants. A render type built
            // with another shard instance does not count as a body pass, even if that instance is
            // equivalent.
            return tp == RenderStateShard.NO_TRANSPARENCY
                    || tp == RenderStateShard.TRANSLUCENT_TRANSPARENCY;
        } catch (Throwable e) {
            // Any failure counts as not a body pass.
            return false;
        }
    }
}
