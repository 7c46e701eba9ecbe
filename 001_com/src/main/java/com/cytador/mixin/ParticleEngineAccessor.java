/*
 * Mixin accessor interface that gives code outside ParticleEngine read access to its particle
 * queues, keyed by render type, and to its texture manager.
 */
package com.cytador.mixin;

import java.util.Map;
import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.texture.TextureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link ParticleEngine}'s private {@code particles} map and texture
 *  manager. */
@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {
    /**
     * Returns the engine's own map rather than a copy, so any change made through it reaches the
     * live particles.
     */
    @Accessor("particles")
    Map<ParticleRenderType, Queue<Particle>> astoutline$particles();

    @Accessor("textureManager")
    TextureManager astoutline$textureManager();
}
