package com.cytador.mixin;

import java.util.List;

import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the layer list {@code field_4738} of {@link class_922}.
 */
@Mixin(class_922.class)
public interface LivingEntityRendererAccessor {
    /**
     * Returns the renderer's own list, not a copy, so changes write straight into it.
     */
    @Accessor("field_4738")
    List<Object> astoutline$getLayers();
}
