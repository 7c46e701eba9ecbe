/*
 * After the client handles a damage-event packet, triggers the hit flash when the local player
 * caused damage to another entity through a direct source that is not the player. Each check
 * returns early, so the flash fires only when every condition holds.
 */
package com.cytador.mixin;

import com.cytador.client.color.HitFlash;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Déclenche le hit-flash quand le joueur est la cause de dégâts infligés à une autre entité
 * par une source directe différente de lui-même.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {

    @Inject(
            method = "handleDamageEvent(Lnet/minecraft/network/protocol/game/ClientboundDamageEventPacket;)V",
            at = @At("TAIL"))
    private void cytador$hitFlash(final ClientboundDamageEventPacket packet, final CallbackInfo ci) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        final int cause = packet.sourceCauseId();
        final int direct = packet.sourceDirectId();
        // A negative id is taken as no source, so there is nothing to compare and no flash.
        if (cause < 0 || direct < 0) return;
        if (cause != mc.player.getId()) return;
        // Same cause and direct id means the player dealt the damage directly, which does not
        // flash.
        if (direct == cause) return;
        // Damage landing on the local player never flashes, even when the player caused it.
        if (packet.entityId() == mc.player.getId()) return;
        HitFlash.trigger();
    }
}
