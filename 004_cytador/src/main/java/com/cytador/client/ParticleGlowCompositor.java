package com.cytador.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.cytador.CytaDor;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;

/**
 * Adds a bloom to the hand glow embers: they are re-rendered into a small
 * offscreen buffer, blurred horizontally into a second buffer, and the blurred
 * result is added ADDITIVELY on top of the main target, scaled by the
 * configured glow intensity. If the glow shader is unavailable the pass is
 * skipped; a failed quad draw is logged and ignored.
 */
public final class ParticleGlowCompositor {
	private ParticleGlowCompositor() {}

	/** Blur kernel radius passed to the shader. */
	private static final float BLUR_RADIUS = 7.0F;

	public static void renderGlow(Minecraft mc, Camera camera, float partialTick, LightTexture lightTexture) {
		// Glow fully off: skip the pass entirely.
		float strength = OutlineConfig.glowIntensity;
		// A negative intensity is also treated as off, so the composite never subtracts light.
		if (strength <= 0.0F) return;
		ShaderInstance glow = OutlineShaders.particleGlow();
		if (glow == null) return;

		ParticleGlowFramebuffer src = ParticleGlowFramebuffer.get();
		ParticleGlowBlurFramebuffer inter = ParticleGlowBlurFramebuffer.get();

		// 1) Re-render ONLY the hand glow embers into the freshly cleared small
		// buffer, so nothing else contaminates what the blur reads.
		src.clearAndBind();
		// The flag is cleared in finally, so an exception from the particle render cannot leave
		// later ordinary particle passes in hand-pass mode.
		GlowEnchantParticle.renderHandPass = true;
		try {
			mc.particleEngine.render(lightTexture, camera, partialTick, null,
					type -> type == GlowEnchantParticle.GLOW_ENCHANT_HAND);
		} finally {
			GlowEnchantParticle.renderHandPass = false;
		}

		// One-texel step in UV units; max(1, …) avoids dividing by zero. With a 1920-wide window
		// the target is 960 wide, so texW ≈ 0.00104.
		float texW = 1.0F / Math.max(1, src.getTarget().width);
		float texH = 1.0F / Math.max(1, inter.getTarget().height);

		// 2) Horizontal blur: src -> inter, with blending, depth testing and
		// depth writes off.
		inter.clearAndBind();
		RenderSystem.setShaderTexture(0, src.getTarget().getColorTextureId());
		RenderSystem.disableBlend();
		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		// Unscaled tint here; `strength` only scales the final composite below.
		setUniforms(glow, texW, 0.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.setShader(OutlineShaders::particleGlow);
		drawFullscreenQuad();

		// 3) Restore the main target, then composite the blurred buffer back on
		// top ADDITIVELY so the glowing embers gain soft bloom over the scene.
		mc.getMainRenderTarget().bindWrite(true);
		RenderSystem.setShaderTexture(0, inter.getTarget().getColorTextureId());
		RenderSystem.enableBlend();
		// ONE/ONE gives dst = src + dst, so a transparent (zero) glow texel leaves the scene pixel
		// unchanged.
		RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
		// This pass steps along Y. Passing strength as the tint makes the added light scale
		// linearly with glowIntensity.
		setUniforms(glow, 0.0F, texH, strength, strength, strength);
		RenderSystem.setShader(OutlineShaders::particleGlow);
		drawFullscreenQuad();

		// Restore baseline state so later vanilla content draws normally.
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
		RenderSystem.depthMask(true);
		RenderSystem.enableDepthTest();
		// Rebinding here leaves the main target bound with its full-size viewport for whatever
		// draws next.
		mc.getMainRenderTarget().bindWrite(true);
	}

	private static void setUniforms(ShaderInstance s, float dirX, float dirY, float tintR, float tintG, float tintB) {
		// Each uniform is looked up before it is set, so a shader that lacks one of them still
		// draws.
		if (s.getUniform("BlurDir") != null) s.getUniform("BlurDir").set(dirX, dirY);
		if (s.getUniform("BlurRadius") != null) s.getUniform("BlurRadius").set(BLUR_RADIUS);
		if (s.getUniform("Tint") != null) s.getUniform("Tint").set(tintR, tintG, tintB);
	}

	/**
	 * Full-screen quad in CLIP space with the POSITION_TEX layout the shader
	 * expects.
	 */
	private static void drawFullscreenQuad() {
		Tesselator tess = Tesselator.getInstance();
		BufferBuilder bb = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
		// UV (0,0) sits at clip (-1,-1), so the source texture maps one-to-one onto the bound
		// target.
		bb.addVertex(-1.0F, -1.0F, 0.0F).setUv(0.0F, 0.0F);
		bb.addVertex(1.0F, -1.0F, 0.0F).setUv(1.0F, 0.0F);
		bb.addVertex(1.0F, 1.0F, 0.0F).setUv(1.0F, 1.0F);
		bb.addVertex(-1.0F, 1.0F, 0.0F).setUv(0.0F, 1.0F);
		MeshData mesh = bb.build();
		// A null mesh means there is nothing to upload, so the draw is skipped.
		if (mesh == null) return;
		try {
			BufferUploader.drawWithShader(mesh);
		} catch (Throwable t) {
			CytaDor.LOGGER.warn("AS-Outline: particle glow quad draw failed: {}", t.toString());
		}
	}
}
