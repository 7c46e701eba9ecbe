package com.cytador.fabric.mixin;

import java.util.Map;

import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Expose l'ordre des catégories de touches vanilla pour enregistrer l'en-tête AS-Outline. */
@Mixin(class_304.class)
public interface KeyMappingCategoryAccessor {
    /**
     * Returns the live static map, not a copy, and OptionsKeyMappingsMixin writes into it.
     */
    @Accessor("field_1656")
    static Map<String, Integer> astoutline$categories() {
        // This body never runs because Mixin replaces it.
        throw new AssertionError();
    }
}
