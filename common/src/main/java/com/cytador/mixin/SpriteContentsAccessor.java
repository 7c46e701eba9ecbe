/*
 * Gives other code read access to a sprite's private original image through a Mixin-generated
 * getter on SpriteContents.
 */
package com.cytador.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the original image of a sprite.
 */
@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {

    /**
     * The string must match the target field's name exactly, or Mixin cannot bind the getter.
     */
    @Accessor("originalImage")
    NativeImage cytador$getOriginalImage();
}
