package com.cytador.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineProgram;
import com.cytador.client.PerfProbe;
import com.cytador.client.fb.ParticleGlowBlurFramebuffer;
import com.cytador.client.fb.ParticleGlowFramebuffer;
import com.cytador.client.gl.GlProgram;
import com.cytador.client.gl.PostShaders;
import com.cytador.client.gl.ScreenQuad;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;

/**
 * Glow for hand enchant particles. Three stages:
 *   1. hand particles only → particle framebuffer.
 *   2. horizontal blur particle framebuffer → blur framebuffer.
 *   3. vertical blur + tint, ADDITIVE blend → main render target.
 *
 * Render thread only. Costs are recorded into PerfProbe.
 */
public final class ParticleGlowCompositor {

    // Fixed blur radius.
    private static final float BLUR_RADIUS = 7.0F;

    private ParticleGlowCompositor() {}

    /** No-op if intensity is 0 or the glow shader is unavailable. */
    public static void renderGlow(Minecraft mc, Camera camera, float partialTick,
                                  LightTexture lightTexture) {
        float strength = OutlineConfig.glowIntensity;
        if (strength <= 0f) return;
        GlProgram glow = PostShaders.particleGlow();
        if (glow == null) return;
        // The finally block ends the GLOW slot even if a stage throws.
        long rbT0 = PerfProbe.start(); // whole-glow cost; matched end in finally
        try {

        ParticleGlowFramebuffer src = ParticleGlowFramebuffer.get();
        ParticleGlowBlurFramebuffer inter = ParticleGlowBlurFramebuffer.get();

        // ---- Stage 1: draw ONLY the hand particles into the particle framebuffer ----
        // Cleared first so last frame's particles don't leave a ghost glow.
        src.clearAndBind();
        // Reset in finally so a throw cannot leave later particle rendering in hand-pass mode.
        GlowEnchantParticle.renderHandPass = true;
        try {
            HandParticleRenderer.renderWithBorrowed(mc.particleEngine, lightTexture, camera,
                    partialTick, GlowEnchantParticle.GLOW_ENCHANT_HAND);
        } finally {
            GlowEnchantParticle.renderHandPass = false;
        }

        // One-texel steps for the blur. Math.max guards a zero-size target. Width comes from src
        // and height from inter, matching the texture each stage samples.
        float texW = 1f / Math.max(1, src.getTarget().width);
        float texH = 1f / Math.max(1, inter.getTarget().height);

        // Blur-only timing: stages 2 and 3, excluding the hand particle pass above.
        long rbBlurT0 = PerfProbe.start();

        // ---- Stage 2: horizontal blur → inter ----
        inter.clearAndBind();
        // Blend off so the blurred result replaces the cleared inter contents.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        glow.use();
        glow.sampler("Sampler0", 0, src.getTarget().getColorTextureId());
        // Tint 1 keeps stage 2 neutral, so strength is applied only once, in stage 3.
        setUniforms(glow, texW, 0f, 1f, 1f, 1f);
        ScreenQuad.draw();

        // ---- Stage 3: vertical blur + tint + ADDITIVE → main RT ----
        mc.getMainRenderTarget().bindWrite(true);
        RenderSystem.enableBlend();
        // ONE/ONE adds the glow onto the scene, so it can only brighten.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        glow.use();
        glow.sampler("Sampler0", 0, inter.getTarget().getColorTextureId());
        // Strength acts as a grey tint that scales the whole glow.
        setUniforms(glow, 0f, texH, strength, strength, strength);
        ScreenQuad.draw();
        PerfProbe.end(PerfProbe.Slot.GLOW_BLUR, rbBlurT0);

        // ---- restore default render state ----
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        mc.getMainRenderTarget().bindWrite(true);
        } finally {
            PerfProbe.end(PerfProbe.Slot.GLOW, rbT0);
        }
    }

    private static void setUniforms(OutlineProgram s, float dirX, float dirY,
                                    float tintR, float tintG, float tintB) {
        s.set("BlurDir", dirX, dirY);
        s.set("BlurRadius", BLUR_RADIUS);
        s.set("Tint", tintR, tintG, tintB);
    }
}
