/*
 * Draws a glow around the hand runes. It clears an offscreen framebuffer and raises the hand and
 * glow flags on GlowEnchantParticle so that HandParticleRenderer draws the runes into it. It then
 * blurs that image horizontally into an intermediate framebuffer, and blurs it vertically while
 * adding the result onto the main render target. The flags are lowered in a finally block, and
 * PerfProbe times both the whole glow and the blur part.
 */
package com.cytador.client.particle;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.cytador.client.OutlineConfig;
import com.cytador.client.PerfProbe;
import com.cytador.client.fb.ParticleGlowBlurFramebuffer;
import com.cytador.client.fb.ParticleGlowFramebuffer;
import com.cytador.client.gl.FrameCamera;
import com.cytador.client.gl.OutlinePipeline;
import com.cytador.client.gl.OutlinePipelines;
import com.cytador.client.gl.ScreenQuad;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Lightmap;

/**
 * Halo des runes de main : rendu dans un FB, flou en deux passes, puis
 * composé en additif dans la cible principale.
 */
public final class ParticleGlowCompositor {

    /** Rayon du flou. */
    private static final float BLUR_RADIUS = 7.0f;

    private ParticleGlowCompositor() {}

    /**
     * (Ré)emplit le FB, puis compose le halo en additif dans la cible principale.
     */
    public static void renderGlow(Minecraft mc, Camera camera, float partialTick, Lightmap lightTexture) {
        // A zero or negative intensity skips all the work, including the framebuffer clear and the
        // timing.
        float strength = OutlineConfig.glowIntensity;
        if (strength <= 0.0f) return;
        // The additive blending of the last step comes from the second pipeline; both must exist
        // or nothing is drawn.
        OutlinePipeline blurH = OutlinePipelines.particleGlow();
        OutlinePipeline blurV = OutlinePipelines.particleGlowAdditive();
        if (blurH == null || blurV == null) return;

        long rbT0 = PerfProbe.start();
        try {
            ParticleGlowFramebuffer src = ParticleGlowFramebuffer.get();
            ParticleGlowBlurFramebuffer inter = ParticleGlowBlurFramebuffer.get();

            // 1) Rendu des runes de main dans le FB vidé.
            src.clear();
            // HandParticleRenderer.render returns early unless renderHandPass is set, so the flags
            // must be raised before the call. The finally resets them so that later particle draws
            // in the frame run without them.
            GlowEnchantParticle.renderHandPass = true;
            GlowEnchantParticle.renderGlowPass = true;
            try {
                HandParticleRenderer.renderWithBorrowed(mc.particleEngine, lightTexture, camera,
                        partialTick, GlowLayers.HAND, FrameCamera.collector());
            } finally {
                GlowEnchantParticle.renderHandPass = false;
                GlowEnchantParticle.renderGlowPass = false;
            }

            // Sets the size of one texel as a sampling step; Math.max avoids a division by zero on
            // an empty target. For example, a width of 1920 gives about 0.00052.
            float texW = 1.0f / Math.max(1, src.target().width);
            // 2) Flou horizontal : FB des runes → FB intermédiaire.
            float texH = 1.0f / Math.max(1, inter.target().height);
            long rbBlurT0 = PerfProbe.start();
            // The horizontal pass keeps a neutral tint of 1. Only the vertical pass multiplies by
            // strength, so intensity is applied once: a strength of 0.5 halves the halo.
            setUniforms(blurH, texW, 0.0f, 1.0f, 1.0f, 1.0f);
            try (RenderPass pass = inter.beginPass()) {
                pass.setPipeline(blurH.pipeline());
                RenderSystem.bindDefaultUniforms(pass);
                pass.bindTexture("Sampler0", src.colorView(), sampler(src.linear()));
                blurH.bindUniforms(pass);
                ScreenQuad.draw(pass);
            }

            // 3) Flou vertical + composition ADDITIVE → cible principale.
            setUniforms(blurV, 0.0f, texH, strength, strength, strength);
            RenderTarget main = mc.gameRenderer.mainRenderTarget();
            // Passes no depth attachment, so the composite writes only colour into the main
            // target.
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "astoutline/glow des runes",
                            main.getColorTextureView(), Optional.empty())) {
                pass.setPipeline(blurV.pipeline());
                RenderSystem.bindDefaultUniforms(pass);
                pass.bindTexture("Sampler0", inter.colorView(), sampler(inter.linear()));
                blurV.bindUniforms(pass);
                ScreenQuad.draw(pass);
            }
            PerfProbe.end(PerfProbe.Slot.GLOW_BLUR, rbBlurT0);
        } finally {
            // Records the GLOW time even when an exception escapes the try block.
            PerfProbe.end(PerfProbe.Slot.GLOW, rbT0);
        }
    }

    /**
     * Clamp-to-edge makes blur taps past the border reuse edge texels instead of wrapping to the
     * other side.
     */
    private static GpuSampler sampler(boolean linear) {
        return RenderSystem.getSamplerCache().getClampToEdge(
                linear ? FilterMode.LINEAR : FilterMode.NEAREST);
    }

    private static void setUniforms(OutlinePipeline pipeline,
                                    float dirX, float dirY,
                                    float tintR, float tintG, float tintB) {
        pipeline.set("BlurDir", dirX, dirY);
        pipeline.set("BlurRadius", BLUR_RADIUS);
        pipeline.set("Tint", tintR, tintG, tintB);
    }
}
