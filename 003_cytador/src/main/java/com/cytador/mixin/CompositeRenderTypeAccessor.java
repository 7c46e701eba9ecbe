/*
 * Accessor mixin that returns the composite state held in field_21403 of a composite render type,
 * so its shards can be read.
 */
package com.cytador.mixin;

import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lit l'état composite d'un RenderType composite.
 */
@Mixin(targets = "net/minecraft/class_1921$class_4687")
public interface CompositeRenderTypeAccessor {
    @Accessor("field_21403")
    class_1921.class_4688 cytador$getState();
}
