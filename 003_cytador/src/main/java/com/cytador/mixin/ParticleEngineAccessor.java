package com.cytador.mixin;

import java.util.Map;
import java.util.Queue;

import net.minecraft.class_1060;
import net.minecraft.class_3999;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the particle queues ({@code class_702.field_3830}) and the
 * texture manager of the particle engine.
 */
@Mixin(class_702.class)
public interface ParticleEngineAccessor {

    /**
     * Returns the engine's own map, not a copy, so queues reached through it are the ones the
     * engine holds.
     */
    @Accessor("field_3830")
    Map<class_3999, Queue<class_703>> astoutline$particles();

    @Accessor("field_3831")
    class_1060 astoutline$textureManager();
}
