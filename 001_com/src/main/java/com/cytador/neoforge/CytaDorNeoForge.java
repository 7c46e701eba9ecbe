/*
 * Connects the shared CytaDor startup to NeoForge. The constructor runs CytaDor.initClient and
 * attaches the deferred particle register to the mod bus. On the client distribution only, it also
 * adds two listeners: one loads the outline config during client setup, the other binds sprite-set
 * providers to both glow particle types.
 */
package com.cytador.neoforge;

import com.cytador.CytaDor;
import com.cytador.client.OutlineConfigStore;
import com.cytador.client.particle.GlowEnchantParticle;
import com.cytador.client.particle.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * NeoForge entry point: initializes CytaDor, registers our particle types and, on the client,
 * loads the config at setup and registers the particles' sprite-set providers.
 */
@Mod("astoutline")
public final class CytaDorNeoForge {

    public CytaDorNeoForge(IEventBus modEventBus) {
        CytaDor.initClient();
        ModParticlesNeoForge.PARTICLE_TYPES.register(modEventBus);

        // This is skipped on a dedicated server, where client setup and particle providers do not
        // apply.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(CytaDorNeoForge::onClientSetup);
            modEventBus.addListener(CytaDorNeoForge::onRegisterParticles);
        }
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the load on the main thread after parallel setup rather than on a setup
        // worker thread.
        event.enqueueWork(OutlineConfigStore::load);
    }

    private static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet((ParticleType) ModParticles.GLOW_ENCHANT,      GlowEnchantParticle.Provider::new);
        // The hand variant passes true to the two-argument Provider constructor.
        event.registerSpriteSet((ParticleType) ModParticles.GLOW_ENCHANT_HAND, sprites -> new GlowEnchantParticle.Provider(sprites, true));
    }
}
