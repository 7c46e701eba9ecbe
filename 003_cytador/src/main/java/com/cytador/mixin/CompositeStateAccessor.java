package com.cytador.mixin;

import net.minecraft.class_1921;
import net.minecraft.class_4668;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Expose les shards de texture et de transparence d'un état composite. */
@Mixin(class_1921.class_4688.class)
public interface CompositeStateAccessor {
    /**
     * Getters only, so no shard can be replaced through this interface.
     */
    @Accessor("field_21406")
    class_4668.class_5939 cytador$getTextureState();

    @Accessor("field_21407")
    class_4668.class_4685 cytador$getTransparencyState();
}
