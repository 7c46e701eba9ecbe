package com.cytador.mixin;

import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleGroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accesseur de la file des particules d'un {@link ParticleGroup}. */
@Mixin(ParticleGroup.class)
public interface ParticleGroupAccessor {

    /**
     * Reads a group's private particle queue. The wildcard type lets callers read particles but
     * not add any.
     */
    @Accessor("particles")
    Queue<? extends Particle> astoutline$file();
}
