package com.cytador.mixin;

import java.util.List;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the render layer list of {@code LivingEntityRenderer}. */
@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererAccessor {
    /**
     * Elements are typed Object here, so using a layer needs a cast.
     */
    @Accessor("layers")
    List<Object> astoutline$getLayers();
}
