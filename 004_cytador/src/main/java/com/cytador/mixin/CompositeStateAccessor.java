/*
 * Gives Mixin-generated read access to the texture and transparency state shards stored inside a
 * RenderType composite state, for code that inspects render types.
 */
package com.cytador.mixin;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface CompositeStateAccessor {
    @Accessor("textureState")
    RenderStateShard.EmptyTextureStateShard cytador$getTextureState();

    @Accessor("transparencyState")
    RenderStateShard.TransparencyStateShard cytador$getTransparencyState();
}
