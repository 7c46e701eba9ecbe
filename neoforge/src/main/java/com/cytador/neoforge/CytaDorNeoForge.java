/*
 * NeoForge entry point for the mod. The constructor runs the shared client init, then registers
 * the particle types. Only on the client dist does it add the setup and particle-provider
 * listeners, plus eight world-render stage listeners on the game bus. Each stage listener records
 * debug values under a per-stage key, and only the AfterLevel listener also runs the outline
 * composite.
 */
package com.cytador.neoforge;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.CytaDor;
import com.cytador.client.OutlineCompositor;
import com.cytador.client.OutlineConfigStore;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.particle.GlowEnchantParticle;
import com.cytador.client.particle.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod("astoutline")
public final class CytaDorNeoForge {

    public CytaDorNeoForge(IEventBus modEventBus) {
        // Init commun client.
        CytaDor.initClient();
        // This sits outside the dist check, so the particle types are registered on every dist;
        // their providers are client-only.
        ModParticlesNeoForge.PARTICLE_TYPES.register(modEventBus);

        // A dedicated server skips everything below: no setup, provider or render-stage listeners
        // are added.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            modEventBus.addListener(CytaDorNeoForge::onClientSetup);
            modEventBus.addListener(CytaDorNeoForge::onRegisterParticles);

            // Les 8 sentinelles du pipeline vanilla, instrumentées en
            // permanence (cf. OutlineDebug). Le composite est fait par la
            // sentinelle AfterLevel.
            rbStage(RenderLevelStageEvent.AfterSky.class, "1sky", false);
            // The digit prefixes 1 to 8 in the key names follow the order of these stages in the
            // world render pipeline.
            rbStage(RenderLevelStageEvent.AfterOpaqueBlocks.class, "2opaqueBlocs", false);
            rbStage(RenderLevelStageEvent.AfterOpaqueFeatures.class, "3opaqueFeat", false);
            rbStage(RenderLevelStageEvent.AfterTranslucentBlocks.class, "4transBlocs", false);
            rbStage(RenderLevelStageEvent.AfterTranslucentFeatures.class, "5transFeat", false);
            rbStage(RenderLevelStageEvent.AfterTranslucentParticles.class, "6transPart", false);
            rbStage(RenderLevelStageEvent.AfterWeather.class, "7meteo", false);
            // Only this stage passes true, so compositing happens after every other world stage
            // has drawn.
            rbStage(RenderLevelStageEvent.AfterLevel.class, "8finMonde", true);
        }
    }

    /** Bus NeoForge (game bus) : instrumentation sentinelle + composite
     *  optionnel (compositeAtLevelStage) à ce stade. */
    private static <T extends RenderLevelStageEvent> void rbStage(
            Class<T> type, String nom, boolean composite) {
        // Render stage events fire on the game bus, not the mod bus. The explicit event class is
        // needed because the lambda's generic type T cannot identify the event at runtime.
        NeoForge.EVENT_BUS.addListener(type, e -> {
            OutlineDebug.bump("O.mvEtage." + nom, OutlineDebug.mat(RenderSystem.getModelViewMatrixCopy()));
            // Records whether an output colour texture override is set at this stage, written as
            // "OVERRIDE VIVANT" when it is non-null and "aucun" otherwise.
            OutlineDebug.bump("A.stade." + nom,
                    RenderSystem.outputColorTextureOverride != null ? "OVERRIDE VIVANT" : "aucun");
            // The two debug bumps run first, so the AfterLevel stage is also recorded before its
            // composite.
            if (composite) OutlineCompositor.compositeAtLevelStage();
        });
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // Chargement de la persistance, sur le thread client.
        event.enqueueWork(OutlineConfigStore::load);
    }

    private static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        // Both particle types use GlowEnchantParticle.Provider. This one goes through the
        // one-argument constructor, and the hand variant below passes true as a second argument.
        event.registerSpriteSet((ParticleType) ModParticles.GLOW_ENCHANT, GlowEnchantParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.GLOW_ENCHANT_HAND,
                sprites -> new GlowEnchantParticle.Provider(sprites, true));
    }
}
