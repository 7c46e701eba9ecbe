/*
 * Renders the first-person glow particles into an offscreen target, then blurs them with one
 * shader run twice: a horizontal pass writes into an intermediate target and a vertical pass adds
 * the result onto the main framebuffer. Each pass reads the texture the previous step wrote, so
 * this order is required. GL state changed along the way is restored at the end.
 */
package com.cytador.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineShaders;
import com.cytador.client.PerfProbe;
import com.cytador.client.fb.ParticleGlowBlurFramebuffer;
import com.cytador.client.fb.ParticleGlowFramebuffer;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5944;
import net.minecraft.class_765;
import net.minecraft.class_9801;

/**
 * Draws the held-item glow particles into an offscreen buffer, blurs them in a
 * horizontal and a vertical pass and adds the result onto the main framebuffer.
 */
public final class ParticleGlowCompositor {
    private static final float BLUR_RADIUS = 7.0f;

    private ParticleGlowCompositor() {}

    public static void renderGlow(class_310 mc, class_4184 camera, float partialTick, class_765 lightTexture) {
        float strength = OutlineConfig.glowIntensity;
        // Zero or negative intensity skips all work, including clearing the offscreen targets.
        if (strength <= 0.0f) return;

        class_5944 glow = OutlineShaders.particleGlow();
        if (glow == null) return;

        long rbT0 = PerfProbe.start();
        try {
        ParticleGlowFramebuffer src = ParticleGlowFramebuffer.get();
        ParticleGlowBlurFramebuffer inter = ParticleGlowBlurFramebuffer.get();

        // Draw the hand glow particles into the source buffer.
        src.clearAndBind();
        GlowEnchantParticle.renderHandPass = true;
        try {
            HandParticleRenderer.renderWithBorrowed(mc.field_1713, lightTexture, camera, partialTick,
                    GlowEnchantParticle.GLOW_ENCHANT_HAND);
        } finally {
            // Reset in finally so an exception while drawing the particles cannot leave the flag
            // raised for the normal particle pass.
            GlowEnchantParticle.renderHandPass = false;
        }

        // One-texel step along each axis, used as the blur direction; Math.max keeps a zero-sized
        // target from dividing by zero.
        float texW = 1.0f / Math.max(1, src.getTarget().field_1482);
        float texH = 1.0f / Math.max(1, inter.getTarget().field_1481);

        long rbBlurT0 = PerfProbe.start();
        // Horizontal pass into the intermediate buffer; the vertical pass then
        // adds its result onto the main framebuffer.
        inter.clearAndBind();
        RenderSystem.setShaderTexture(0, src.getTarget().method_30277());
        // Blending is off so the horizontal result overwrites the freshly cleared intermediate;
        // depth is neither tested nor written by these fullscreen quads.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // Step along X only, with a neutral tint so intensity is applied once, in the vertical
        // pass.
        setUniforms(glow, texW, 0.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.setShader(OutlineShaders::particleGlow);
        drawFullscreenQuad();

        mc.method_1522().method_1235(true);
        RenderSystem.setShaderTexture(0, inter.getTarget().method_30277());
        // Additive blend onto the scene
        RenderSystem.enableBlend();
        // ONE, ONE adds the glow to the scene: a pixel at 0.5 with glow 0.3 becomes 0.8, so the
        // glow can only brighten.
        RenderSystem.blendFunc(
            GlStateManager.class_4535.ONE,
            GlStateManager.class_4534.ONE
        );

        // Step along Y; the tint scales the glow by intensity, e.g. 0.5 halves every channel
        // before it is added.
        setUniforms(glow, 0.0f, texH, strength, strength, strength);
        RenderSystem.setShader(OutlineShaders::particleGlow);
        drawFullscreenQuad();
        PerfProbe.end(PerfProbe.Slot.GLOW_BLUR, rbBlurT0);

        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        mc.method_1522().method_1235(true);
        } finally {
            PerfProbe.end(PerfProbe.Slot.GLOW, rbT0);
        }
    }

    private static void setUniforms(class_5944 s, float dirX, float dirY, float tintR, float tintG, float tintB) {
        // Each uniform is set only if the shader declares it, so a shader lacking one still draws.
        if (s.method_34582("BlurDir") != null) s.method_34582("BlurDir").method_1255(dirX, dirY);
        if (s.method_34582("BlurRadius") != null) s.method_34582("BlurRadius").method_1251(BLUR_RADIUS);
        if (s.method_34582("Tint") != null) s.method_34582("Tint").method_1249(tintR, tintG, tintB);
    }

    private static void drawFullscreenQuad() {
        class_289 tess = class_289.method_1348();
        class_287 bb = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1585);
        bb.method_22912(-1.0F, -1.0F, 0.0F).method_22913(0.0F, 0.0F);
        bb.method_22912( 1.0F, -1.0F, 0.0F).method_22913(1.0F, 0.0F);
        bb.method_22912( 1.0F,  1.0F, 0.0F).method_22913(1.0F, 1.0F);
        bb.method_22912(-1.0F,  1.0F, 0.0F).method_22913(0.0F, 1.0F);
        class_9801 built = bb.method_60794();
        if (built != null) {
            try {
                class_286.method_43433(built);
            } catch (Throwable t) {
                // Draw failures are logged, not rethrown.
                CytaDor.LOGGER.warn("AS-Outline: particle glow quad draw failed: {}", t.toString());
            }
        }
    }
}
