package com.cytador.mixin;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read-only accessor for the {@code layers} array and {@code activeLayerCount} of {@link ItemStackRenderState}. */
@Mixin(ItemStackRenderState.class)
public interface ItemRenderStateAccessor {
    /**
     * Mixin generates the body. The array returned is the live field, so writes to it reach the
     * render state.
     */
    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] astoutline$layers();

    @Accessor("activeLayerCount")
    int astoutline$activeLayerCount();
}
