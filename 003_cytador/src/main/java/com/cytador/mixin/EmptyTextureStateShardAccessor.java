package com.cytador.mixin;

import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_4668;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Accès à la texture d'un shard de texture ({@code class_4668.class_5939}). */
@Mixin(class_4668.class_5939.class)
public interface EmptyTextureStateShardAccessor {
    /**
     * An empty Optional means the shard reports no texture.
     */
    @Invoker("method_23564")
    Optional<class_2960> cytador$cutoutTexture();
}
