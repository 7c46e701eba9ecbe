package com.cytador.mixin;

import java.util.Map;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accesseur du {@link ParticleEngine} pour récupérer les {@link ParticleGroup}
 * par type de rendu.
 */
@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {

    /**
     * Reads the engine's private particles map, keyed by render type. The name must match the
     * field or the mixin fails to apply.
     */
    @Accessor("particles")
    Map<ParticleRenderType, ParticleGroup<?>> astoutline$particles();
}
