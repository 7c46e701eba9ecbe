/*
 * Clears TierResolver's tier cache each time class_9175.method_57053 finishes, so tier lookups
 * made afterwards are rebuilt rather than served from earlier results.
 */
package com.cytador.mixin;

import com.cytador.client.color.TierResolver;

import net.minecraft.class_9175;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hook TagCollector so a tag update invalidates the tier cache.
 */
@Mixin(class_9175.class)
public abstract class TagCollectorMixin {

    @Inject(method = "method_57053(Lnet/minecraft/class_5455;Z)V",
            at = @At("TAIL"))
    private void astoutline$onTagsUpdated(CallbackInfo ci) {
        // At TAIL the method body has already finished, so a rebuild after this cache clear sees
        // the new state.
        TierResolver.invalidateTierCache();
    }
}
