package com.cytador.fabric.mixin;

import com.cytador.client.ui.OutlineKeybinds;

import java.util.Map;

import net.minecraft.class_304;
import net.minecraft.class_315;

import org.apache.commons.lang3.ArrayUtils;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Installe les keybinds AS-Outline dans {@code options.keyMappings}.
 *
 * <p>Un drapeau garantit que l'ajout n'est fait qu'une seule fois.</p>
 */
@Mixin(class_315.class)
public abstract class OptionsKeyMappingsMixin {
    @Shadow @Final @Mutable
    public class_304[] field_1839;

    /**
     * This flag is static, so the keys are appended once per JVM even if several instances run
     * method_1636.
     */
    private static boolean astoutline$installed;

    @Inject(method = "method_1636()V", at = @At("HEAD"))
    private void astoutline$installKeys(final CallbackInfo ci) {
        // The flag is set before the work, so a throw below is never retried.
        if (astoutline$installed) return;
        astoutline$installed = true;
        // En-tête dans l'écran des keybinds : la catégorie doit être connue du tri vanilla,
        // on l'ajoute en dernière position.
        final Map<String, Integer> cats = KeyMappingCategoryAccessor.astoutline$categories();
        // The new category gets the highest existing order plus one, so it sorts last. For
        // example, orders 1..7 give 8 and an empty map gives 1. An existing entry is kept.
        cats.computeIfAbsent("key.categories.astoutline",
                k -> cats.values().stream().mapToInt(Integer::intValue).max().orElse(0) + 1);
        // A longer new array replaces the field, which is why the shadow is @Mutable.
        this.field_1839 = ArrayUtils.addAll(this.field_1839, OutlineKeybinds.ALL);
    }
}
