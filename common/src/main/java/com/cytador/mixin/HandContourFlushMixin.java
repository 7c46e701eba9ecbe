package com.cytador.mixin;

import com.cytador.client.compat.IrisCompat;
import com.cytador.client.contour.ContourHandPass;
import com.cytador.client.debug.OutlineDebug;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FeatureRenderDispatcher.class)
public abstract class HandContourFlushMixin {

    // CONTOUR de la main : flush de la couleur au DEBUT de renderAllFeatures, uniquement
    // pendant la passe main (isHandPassActive) et hors passe translucide.
    @Inject(method = "renderAllFeatures", at = @At("HEAD"))
    private void cytador$contourCouleur(SubmitNodeStorage storage, CallbackInfo ci) {
        // With nothing pending this returns without counting, so the debug counters only reflect
        // frames that have a hand contour.
        if (!ContourHandPass.hasPending()) return;
        // Outside the hand pass the pending contour is kept, so a later renderAllFeatures call
        // during the hand pass can still flush it.
        if (!IrisCompat.isHandPassActive()) {
            OutlineDebug.bump("C.main.ancre.horsPasseMain"); return;
        }
        // On saute la passe main translucide.
        if (IrisCompat.isHandTranslucentPass()) return;
        OutlineDebug.bump("C.main.ancre.couleur");
        ContourHandPass.flushCouleur();
    }

    // Flush de la profondeur a la FIN de renderAllFeatures, memes gardes ; la passe
    // translucide vide le contour main sans le dessiner.
    @Inject(method = "renderAllFeatures", at = @At("RETURN"))
    private void cytador$contourProfondeur(SubmitNodeStorage storage, CallbackInfo ci) {
        if (!ContourHandPass.hasPending()) return;
        if (!IrisCompat.isHandPassActive()) {
            OutlineDebug.bump("C.main.ancre.horsPasseMain"); return;
        }
        // The translucent pass drops the pending contour, so it is never flushed on a later call.
        if (IrisCompat.isHandTranslucentPass()) {
            OutlineDebug.bump("C.main.ancre.passeTranslucide"); ContourHandPass.clearMain(); return;
        }
        OutlineDebug.bump("C.main.ancre.profondeur");
        ContourHandPass.flushProfondeur();
    }
}
