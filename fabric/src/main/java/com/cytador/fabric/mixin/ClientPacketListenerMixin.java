package com.cytador.fabric.mixin;

import com.cytador.fabric.ClientCommandsFabric;

import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Commande client {@code /astoutline} : greffe l'autocomplétion après réception de l'arbre de
 * commandes ({@code handleCommands}) et intercepte l'envoi des commandes qu'elle gère.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {

    /**
     * At TAIL the grafting runs after handleCommands has taken in the received tree, once for
     * every commands packet.
     */
    @Inject(
            method = "handleCommands(Lnet/minecraft/network/protocol/game/ClientboundCommandsPacket;)V",
            at = @At("TAIL"))
    private void astoutline$graft(final CallbackInfo ci) {
        // The cast through Object is needed because the compiler does not see the mixin class as a
        // ClientPacketListener; at run time this is the target instance.
        ClientCommandsFabric.graftSuggestions((ClientPacketListener) (Object) this);
    }

    /**
     * Commande slash envoyée via sendCommand ; annule l'envoi au serveur
     * quand elle est gérée.
     */
    @Inject(
            method = "sendCommand(Ljava/lang/String;)V",
            at = @At("HEAD"),
            cancellable = true)
    private void astoutline$sendCommand(final String command, final CallbackInfo ci) {
        // Cancelling at HEAD skips the whole vanilla send, so a handled command never reaches the
        // server; anything else goes through unchanged.
        if (ClientCommandsFabric.handle(command)) ci.cancel();
    }

    /**
     * Pareil pour sendUnsignedCommand ; renvoie {@code true} quand la commande est gérée.
     */
    @Inject(
            method = "sendUnsignedCommand(Ljava/lang/String;)Z",
            at = @At("HEAD"),
            cancellable = true)
    private void astoutline$sendUnsigned(final String command, final CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value also cancels the method and tells the caller the command was
        // handled; an unhandled one falls through to the vanilla send.
        if (ClientCommandsFabric.handle(command)) cir.setReturnValue(true);
    }
}
