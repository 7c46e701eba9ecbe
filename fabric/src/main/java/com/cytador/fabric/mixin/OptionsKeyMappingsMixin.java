/*
 * Appends every OutlineKeybinds entry to Options.keyMappings at the head of Options.load(), so the
 * keys exist when saved bindings are read. A static flag makes the append happen once per JVM, so
 * later load() calls on this or any other Options instance add nothing again.
 */
package com.cytador.fabric.mixin;

import com.cytador.client.ui.OutlineKeybinds;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.apache.commons.lang3.ArrayUtils;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Inserts our {@link KeyMapping}s into Minecraft's options before the options are loaded,
 * so the keys are persisted with the others.
 */
@Mixin(Options.class)
public abstract class OptionsKeyMappingsMixin {

    @Shadow
    @Mutable
    @Final
    public KeyMapping[] keyMappings;

    private static boolean astoutline$installed = false;

    @Inject(method = "load()V", at = @At("HEAD"))
    private void astoutline$installKeys(CallbackInfo ci) {
        if (astoutline$installed) {
            return;
        }
        astoutline$installed = true;
        // ArrayUtils.addAll returns a new array, and @Mutable lets the final field be reassigned
        // to it.
        this.keyMappings = ArrayUtils.addAll(this.keyMappings, OutlineKeybinds.ALL);
    }
}
