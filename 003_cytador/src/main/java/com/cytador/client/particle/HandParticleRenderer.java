/*
 * Draws the queue of one particle render type from a class_702 engine outside the engine's own
 * pass, reaching its particle map and texture manager through ParticleEngineAccessor.
 * renderWithBorrowed draws GLOW_ENCHANT_HAND and then GLOW_ENCHANT_HAND_IP, so borrowed-sprite
 * hand particles draw after the plain ones.
 */
package com.cytador.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.CytaDor;
import com.cytador.mixin.ParticleEngineAccessor;

import java.util.Queue;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_3999;
import net.minecraft.class_4184;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_757;
import net.minecraft.class_765;
import net.minecraft.class_9801;

public final class HandParticleRenderer {

    private HandParticleRenderer() {}

    /**
     * Any type other than GLOW_ENCHANT_HAND is drawn on its own.
     */
    public static void renderWithBorrowed(class_702 engine, class_765 lighting,
                                          class_4184 camera, float frameTime,
                                          class_3999 type) {
        render(engine, lighting, camera, frameTime, type);
        if (type == GlowEnchantParticle.GLOW_ENCHANT_HAND) {
            render(engine, lighting, camera, frameTime, GlowEnchantParticle.GLOW_ENCHANT_HAND_IP);
        }
    }

    @SuppressWarnings("unchecked")
    public static void render(class_702 engine, class_765 lighting,
                              class_4184 camera, float frameTime,
                              class_3999 type) {
        ParticleEngineAccessor acc = (ParticleEngineAccessor) engine;
        Queue<class_703> queue = acc.astoutline$particles().get(type);
        // A missing or empty queue returns before any render state changes, so nothing needs
        // restoring.
        if (queue == null || queue.isEmpty()) return;

        lighting.method_3316();
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(class_757::method_34546);

        class_289 tesselator = class_289.method_1348();
        // A null buffer, which the hand types return while renderHandPass is false, skips drawing
        // but still runs the state reset below.
        class_287 buffer = type.method_18130(tesselator, acc.astoutline$textureManager());

        if (buffer != null) {
            try {
                for (class_703 p : queue) {
                    p.method_3074(buffer, camera, frameTime);
                }
                class_9801 mesh = buffer.method_60794();
                if (mesh != null) {
                    class_286.method_43433(mesh);
                }
            } catch (Throwable t) {
                CytaDor.LOGGER.warn(
                    "AS-Outline: rendu des runes de main échoué: {}", t.toString());
                tesselator.method_60828();
            }
        }

        // Restores depth writes and disables the blending that the hand types enabled, then calls
        // method_3315 after the method_3316 call above.
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        lighting.method_3315();
    }
}
