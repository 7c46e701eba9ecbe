package com.cytador.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineShaders;
import com.cytador.client.PerfProbe;
import com.cytador.client.fb.ParticleGlowBlurFramebuffer;
import com.cytador.client.fb.ParticleGlowFramebuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;

/**
 * Two-pass blur of {@link ParticleGlowFramebuffer}, composited into the
 * main target with ADDITIVE blend. Skipped entirely when the glow intensity
 * is zero or the shader is unavailable.
 *
 * <p>Pipeline:
 *   1. render hand glow particles → source fb
 *   2. H-blur source → inter fb
 *   3. V-blur inter ADDITIVELY onto main
 */
public final class ParticleGlowCompositor {

    private ParticleGlowCompositor() {}

    /**
     * Passed unchanged as the BlurRadius uniform to both blur passes.
     */
    private static final float BLUR_RADIUS = 7.0f;

    /**
     * Capture → blur → additive composite of the hand glow particles.
     */
    public static void renderGlow(Minecraft mc, Camera camera, float partialTick,
                                  LightTexture lightTexture) {
        // Strength 0 = blur pass fully skipped.
        float strength = OutlineConfig.glowIntensity;
        if (strength <= 0f) return;
        ShaderInstance glow = OutlineShaders.particleGlow();
        if (glow == null) return;

        // The timing is closed in finally so every started frame is balanced.
        long rbT0 = PerfProbe.start();
        try {
            ParticleGlowFramebuffer src = ParticleGlowFramebuffer.get();
            ParticleGlowBlurFramebuffer inter = ParticleGlowBlurFramebuffer.get();

            // --- pass 1: capture hand glow particles into the source fb ---
            src.clearAndBind();
            // The flag is on only while the capture renders. The finally block clears it even if
            // rendering throws, so later particle passes never see it set.
            GlowEnchantParticle.renderHandPass = true;
            try {
                HandParticleRenderer.renderWithBorrowed(
                        mc.particleEngine, lightTexture, camera, partialTick,
                        GlowEnchantParticle.GLOW_ENCHANT_HAND);
            } finally {
                GlowEnchantParticle.renderHandPass = false;
            }

            // One-texel steps for the blur direction. max(1, …) prevents division by zero on an
            // empty target. A width of 1920 gives a step of about 0.00052.
            float texW = 1f / Math.max(1, src.getTarget().width);
            float texH = 1f / Math.max(1, inter.getTarget().height);

            long rbBlurT0 = PerfProbe.start();
            // --- pass 2: horizontal blur → inter fb (no blending). Tint stays
            // (1,1,1) here; the strength is applied in the composite below.
            inter.clearAndBind();
            RenderSystem.setShaderTexture(0, src.getTarget().getColorTextureId());
            // No blending, so the horizontal result replaces the cleared contents of the inter
            // buffer.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            // A BlurDir of (texW, 0) samples along x only. Pass 3 uses (0, texH) for y.
            setUniforms(glow, texW, 0f, 1f, 1f, 1f);
            RenderSystem.setShader(OutlineShaders::particleGlow);
            drawFullscreenQuad();

            // --- pass 3: vertical blur → main, ADDITIVE (dst + blurred) ---
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.setShaderTexture(0, inter.getTarget().getColorTextureId());
            RenderSystem.enableBlend();
            // ONE, ONE gives dst + src, so the glow can only brighten the scene. A strength of 0.5
            // halves its contribution through the Tint uniform.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            setUniforms(glow, 0f, texH, strength, strength, strength);
            RenderSystem.setShader(OutlineShaders::particleGlow);
            drawFullscreenQuad();
            PerfProbe.end(PerfProbe.Slot.GLOW_BLUR, rbBlurT0);

            // Restores default blend, depth and main-target state for the rendering that follows.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            mc.getMainRenderTarget().bindWrite(true);
        } finally {
            PerfProbe.end(PerfProbe.Slot.GLOW, rbT0);
        }
    }

    private static void setUniforms(ShaderInstance s, float dirX, float dirY,
                                    float tintR, float tintG, float tintB) {
        // Each uniform is optional. Any the shader lacks is skipped.
        if (s.getUniform("BlurDir") != null) s.getUniform("BlurDir").set(dirX, dirY);
        if (s.getUniform("BlurRadius") != null) s.getUniform("BlurRadius").set(BLUR_RADIUS);
        if (s.getUniform("Tint") != null) s.getUniform("Tint").set(tintR, tintG, tintB);
    }

    private static void drawFullscreenQuad() {
        Tesselator tess = Tesselator.getInstance();
        BufferBuilder bb = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Corners at -1..1 with UVs 0..1, so the quad covers the viewport and samples the whole
        // texture.
        bb.addVertex(-1f, -1f, 0f).setUv(0f, 0f);
        bb.addVertex( 1f, -1f, 0f).setUv(1f, 0f);
        bb.addVertex( 1f,  1f, 0f).setUv(1f, 1f);
        bb.addVertex(-1f,  1f, 0f).setUv(0f, 1f);
        MeshData mesh = bb.build();
        if (mesh != null) {
            try {
                BufferUploader.drawWithShader(mesh);
            } catch (Throwable t) {
                CytaDor.LOGGER.warn("AS-Outline: particle glow quad draw failed: {}", t.toString());
            }
        }
    }
}
