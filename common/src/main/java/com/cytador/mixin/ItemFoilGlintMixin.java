/*
 * Swaps the glint render type used for foil items. The head of prepareFoilSubmit records the
 * submit's display context in a static field. The redirected RenderTypes.glint() call in
 * getFoilBuffer then picks MainGlintType when vibrant glint is on and that context is not GUI.
 */
package com.cytador.mixin;

import com.cytador.client.MainGlintType;
import com.cytador.client.OutlineConfig;

import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemFeatureRenderer.class)
public abstract class ItemFoilGlintMixin {

    // Contexte d'affichage du dernier submit foil, note en tete de prepareFoilSubmit.
    @Unique private static ItemDisplayContext cytador$contexte;

    @Inject(method = "prepareFoilSubmit", at = @At("HEAD"))
    private void cytador$noteContexte(ItemFeatureRenderer.Submit submit, CallbackInfo ci) {
        // Overwritten on every prepared foil submit; getFoilBuffer uses whatever context was
        // stored last.
        cytador$contexte = submit.displayContext();
    }

    @Unique
    private static boolean cytador$echelleMonde() {
        // Outlines and vibrant glint must both be on; with either one off, the vanilla glint is
        // kept.
        if (OutlineConfig.enabled && OutlineConfig.vibrantGlint) {
            ItemDisplayContext c = cytador$contexte;
            // A null context, before any submit has been seen, and the GUI context both fall back
            // to vanilla; every other context gets the world-scale glint.
            return c != null && c != ItemDisplayContext.GUI;
        }
        return false;
    }

    // Glint echelle-monde hors GUI quand vibrantGlint est actif, sinon le glint vanilla.
    @Redirect(method = "getFoilBuffer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/rendertype/RenderTypes;glint()Lnet/minecraft/client/renderer/rendertype/RenderType;"))
    private RenderType cytador$glintEchelleMonde() {
        return cytador$echelleMonde() ? MainGlintType.get() : RenderTypes.glint();
    }
}
