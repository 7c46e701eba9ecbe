/*
 * Lets mod code read class_7764's field_40539 image: callers cast a class_7764 to this interface,
 * and Mixin supplies the getter.
 */
package com.cytador.mixin;

import net.minecraft.class_1011;
import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the sprite's original image ({@code field_40539}).
 */
@Mixin(class_7764.class)
public interface SpriteContentsAccessor {

    @Accessor("field_40539")
    class_1011 cytador$getOriginalImage();
}
