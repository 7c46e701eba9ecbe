package com.cytador.fabric.mixin;

import com.cytador.client.particle.GlowEnchantParticle;
import com.cytador.client.particle.ModParticles;

import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_702;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Enregistre les providers des particules de lueur après ceux de vanilla ;
 * un invoker appelle la méthode d'enregistrement de {@code class_702}.
 */
@Mixin(class_702.class)
public abstract class ParticleProvidersMixin {
    /**
     * Calls the target's own registration method with our type and factory.
     */
    @Invoker("method_18834")
    abstract <T extends class_2394> void astoutline$register(class_2396<T> type,
                                                             class_702.class_4091<T> factory);

    /**
     * Injected at TAIL, so these providers are registered after those added earlier in
     * method_3062.
     */
    @Inject(method = "method_3062()V", at = @At("TAIL"))
    private void astoutline$providers(final CallbackInfo ci) {
        // The world particle uses the one-argument constructor. Only the hand variant passes true.
        astoutline$register(ModParticles.GLOW_ENCHANT, GlowEnchantParticle.Provider::new);
        // Variante rendue avec la main.
        astoutline$register(ModParticles.GLOW_ENCHANT_HAND,
                s -> new GlowEnchantParticle.Provider(s, true));
    }
}
