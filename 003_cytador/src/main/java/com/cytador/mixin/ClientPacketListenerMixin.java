package com.cytador.mixin;

import com.cytador.client.color.HitFlash;

import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8143;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Déclenche le hit-flash quand le joueur est la cause de dégâts infligés à une autre entité
 * par une source directe différente de lui-même.
 */
@Mixin(class_634.class)
public abstract class ClientPacketListenerMixin {

    @Inject(
            method = "method_49034(Lnet/minecraft/class_8143;)V",
            at = @At("TAIL"))
    private void cytador$hitFlash(final class_8143 packet, final CallbackInfo ci) {
        final class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        final int cause = packet.comp_1269();
        final int direct = packet.comp_1270();
        if (cause < 0 || direct < 0) return;
        if (cause != mc.field_1724.method_5628()) return;
        if (direct == cause) return;
        if (packet.comp_1267() == mc.field_1724.method_5628()) return;
        HitFlash.trigger();
    }
}
