/*
 * Brackets the HUD's render-state extraction. Its head marks the GUI stage, logs debug state and
 * calls OutlineCompositor.onGuiPre. Its tail calls onGuiPost with the same graphics extractor.
 */
package com.cytador.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.client.DeferredSilhouette;
import com.cytador.client.OutlineCompositor;
import com.cytador.client.RenderStageMarker;
import com.cytador.client.debug.OutlineDebug;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class GuiMixin {
    /**
     * Descriptor shared by both injections, so the head and tail hooks always target the same
     * extractRenderState overload.
     */
    private static final String RENDER = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/DeltaTracker;)V";

    @Inject(method = RENDER, at = @At("HEAD"))
    private void cytador$guiPre(GuiGraphicsExtractor guiGraphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        if (OutlineDebug.enabled) OutlineDebug.bump("A.cible.3passeGui",
                RenderSystem.outputColorTextureOverride != null ? "OVERRIDE VIVANT" : "aucun");
        RenderStageMarker.set("4 gui");
        // Trace de l'ordre : nombre d'ajouts main au debut du GUI.
        if (OutlineDebug.enabled) OutlineDebug.bump("Z.ordre.gui", "ajoutsMain=" + DeferredSilhouette.ajoutsMainCeFrame());
        // The debug bumps run before this call, so they reflect state as the GUI begins, before
        // the compositor's pre-GUI work.
        OutlineCompositor.onGuiPre(guiGraphics, deltaTracker);
    }

    @Inject(method = RENDER, at = @At("TAIL"))
    private void cytador$guiPost(GuiGraphicsExtractor guiGraphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // TAIL places this before the method's last return, so an early return would skip
        // onGuiPost.
        OutlineCompositor.onGuiPost(guiGraphics);
    }

}
