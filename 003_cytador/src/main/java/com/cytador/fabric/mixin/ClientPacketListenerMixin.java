package com.cytador.fabric.mixin;

import com.cytador.fabric.ClientCommandsFabric;

import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Commande client {@code /astoutline} : greffe l'autocomplétion après réception de l'arbre de
 * commandes ({@code method_11145}) et intercepte l'envoi des commandes qu'elle gère.
 */
@Mixin(class_634.class)
public abstract class ClientPacketListenerMixin {

    @Inject(
            method = "method_11145(Lnet/minecraft/class_2641;)V",
            at = @At("TAIL"))
    private void astoutline$graft(final CallbackInfo ci) {
        ClientCommandsFabric.graftSuggestions((class_634) (Object) this);
    }

    /**
     * Commande slash envoyée via method_45730 ; annule l'envoi au serveur
     * quand elle est gérée.
     */
    @Inject(
            method = "method_45730(Ljava/lang/String;)V",
            at = @At("HEAD"),
            cancellable = true)
    private void astoutline$sendCommand(final String command, final CallbackInfo ci) {
        if (ClientCommandsFabric.handle(command)) ci.cancel();
    }

    /**
     * Pareil pour method_45731 ; renvoie {@code true} quand la commande est gérée.
     */
    @Inject(
            method = "method_45731(Ljava/lang/String;)Z",
            at = @At("HEAD"),
            cancellable = true)
    private void astoutline$sendUnsigned(final String command, final CallbackInfoReturnable<Boolean> cir) {
        if (ClientCommandsFabric.handle(command)) cir.setReturnValue(true);
    }
}
