/*
 * This mixin brackets the HUD draw method_1753 of class_329. OutlineCompositor.onGuiPre runs at
 * its start with the graphics and the delta tracker, and onGuiPost runs at its end with the
 * graphics only.
 */
package com.cytador.mixin;

import com.cytador.client.OutlineCompositor;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class GuiMixin {

    private static final String RENDER =
            "render(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V";

    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V", at = @At("HEAD"))
    private void cytador$guiPre(final class_332 guiGraphics, final class_9779 deltaTracker, final CallbackInfo ci) {
        OutlineCompositor.onGuiPre(guiGraphics, deltaTracker);
    }

    /**
     * A TAIL injection runs only when method_1753 reaches its final return. If the HUD draw
     * throws, onGuiPost is skipped for that frame.
     */
    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V", at = @At("TAIL"))
    private void cytador$guiPost(final class_332 guiGraphics, final class_9779 deltaTracker, final CallbackInfo ci) {
        OutlineCompositor.onGuiPost(guiGraphics);
    }
}
