/*
 * Exposes the static RenderType.create(String, RenderSetup) through this interface; Mixin replaces
 * the AssertionError body with a call to that target.
 */
package com.cytador.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker de {@code RenderType.create(String, RenderSetup)}. */
@Mixin(RenderType.class)
public interface RenderTypeCreateInvoker {

    @Invoker("create")
    static RenderType astoutline$create(String name, RenderSetup setup) {
        throw new AssertionError();
    }
}
