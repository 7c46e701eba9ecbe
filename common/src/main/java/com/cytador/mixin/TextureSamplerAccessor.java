/*
 * Gives write access to AbstractTexture's sampler field. Calling astoutline$setSampler on a
 * texture cast to this interface replaces its GpuSampler.
 */
package com.cytador.mixin;

import com.mojang.blaze3d.textures.GpuSampler;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accesseur en écriture du champ {@code AbstractTexture.sampler}.
 */
@Mixin(AbstractTexture.class)
public interface TextureSamplerAccessor {

    @Accessor("sampler")
    void astoutline$setSampler(GpuSampler sampler);
}
