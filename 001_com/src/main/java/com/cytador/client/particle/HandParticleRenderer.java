/*
 * Draws a single particle render type's queue on demand, reading the engine's particle map through
 * a mixin accessor. renderWithBorrowed also draws the borrowed-sprite hand type after the plain
 * hand type. Failures are logged and the tesselator is cleared.
 */
package com.cytador.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.cytador.CytaDor;
import com.cytador.mixin.ParticleEngineAccessor;

import java.util.Queue;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;

public final class HandParticleRenderer {
    private HandParticleRenderer() {}
    public static void renderWithBorrowed(ParticleEngine engine, LightTexture light,
                                          Camera camera, float partialTick, ParticleRenderType wanted) {
        render(engine, light, camera, partialTick, wanted);
        if (wanted == GlowEnchantParticle.GLOW_ENCHANT_HAND) {
            render(engine, light, camera, partialTick, GlowEnchantParticle.GLOW_ENCHANT_HAND_IP);
        }
    }
    public static void render(ParticleEngine engine, LightTexture light,
                              Camera camera, float partialTick, ParticleRenderType wanted) {
        ParticleEngineAccessor acc = (ParticleEngineAccessor) engine;
        Queue<Particle> queue = acc.astoutline$particles().get(wanted);
        // A missing or empty queue returns before any render state is changed.
        if (queue == null || queue.isEmpty()) return;

        light.turnOnLightLayer();
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(GameRenderer::getParticleShader);

        Tesselator tess = Tesselator.getInstance();
        // begin runs after enableDepthTest, so the hand types' own depth-off setting wins; it
        // returns null outside the hand pass.
        BufferBuilder bb = wanted.begin(tess, acc.astoutline$textureManager());
        if (bb != null) {
            try {
                for (Particle particle : queue) particle.render(bb, camera, partialTick);
                MeshData mesh = bb.build();
                if (mesh != null) BufferUploader.drawWithShader(mesh);
            } catch (Throwable t) {
                CytaDor.LOGGER.warn("AS-Outline: rendu des runes de main échoué: {}", t.toString());
                // Clearing drops the partly filled buffer so the next begin starts empty.
                tess.clear();
            }
        }

        // Runs even when begin returned null, restoring depth writes, blend and lighting.
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        light.turnOffLightLayer();
    }
}
