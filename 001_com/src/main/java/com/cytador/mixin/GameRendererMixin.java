package com.cytador.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.client.HandRenderPass;
import com.cytador.client.OutlineCompositor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.compat.GnetumCompat;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;
import com.cytador.client.contour.ContourHandPass;
import com.cytador.client.particle.GlowEnchantParticle;
import com.cytador.client.particle.HandParticleRenderer;
import com.cytador.client.particle.ParticleGlowCompositor;
import com.cytador.client.particle.ParticleItemMatrix;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks for the first-person hand pass.
 *
 * <ul>
 *   <li>{@link #cytador$flushHandContour} — at the head of
 *       {@code resetProjectionMatrix(...)}, drains queued hand contours while a
 *       shader pack is active.</li>
 *   <li>{@link #cytador$afterHandsWithItems} — in {@code renderItemInHand(...)},
 *       just before {@code LightTexture.turnOffLightLayer()}: resets the per-frame
 *       hand state and renders the hand particles and their glow.</li>
 * </ul>
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /**
     * The renderer's own light texture, passed to the particle and glow passes below.
     */
    @Shadow private LightTexture lightTexture;

    /**
     * Runs on every projection reset, not only after the hand pass. The hasPending check keeps
     * flush from running when nothing was queued.
     */
    @Inject(method = "resetProjectionMatrix(Lorg/joml/Matrix4f;)V", at = @At("HEAD"))
    private void cytador$flushHandContour(CallbackInfo ci) {
        // Only with a shader pack active: drain the contours queued during the hand pass.
        if (!IrisCompat.isShaderPackActive()) return;
        if (ContourHandPass.hasPending()) {
            ContourHandPass.flush();
        }
    }

    @Inject(
        method = "renderItemInHand(Lnet/minecraft/client/Camera;FLorg/joml/Matrix4f;)V",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LightTexture;turnOffLightLayer()V")
    )
    private void cytador$afterHandsWithItems(Camera camera, float partialTicks,
                                               Matrix4f projMatrix, CallbackInfo ci) {
        // Runs before the level check, so it also runs while no level is loaded.
        GnetumCompat.ensureUncached();
        Minecraft mc = Minecraft.getInstance();
        // With no level, the per-frame resets below are skipped as well.
        if (mc.level == null) return;

        // Reset the per-frame hand contour and hand render state.
        ContourHandPass.clear();
        // Both resets come before the enchantParticles check, so they run every frame whatever
        // that option is.
        HandRenderPass.reset();

        if (!OutlineConfig.enchantParticles) {
            return;
        }

        // Snapshot the projection the hand pass is drawn with, for later particle passes.
        ParticleItemMatrix.handProj = new Matrix4f(RenderSystem.getProjectionMatrix());

        // Punchy: freeze copies of the captured first-person item poses for this frame.
        if (PunchyCompat.isActive()) {
            // Copies are taken so later writes to the live poses cannot change this frame's
            // values. A null pose leaves the previous frozen copy in place.
            Matrix4f pm = ParticleItemMatrix.punchyMainPose;
            Matrix4f po = ParticleItemMatrix.punchyOffPose;
            if (pm != null) ParticleItemMatrix.punchyMainPoseFrozen = new Matrix4f(pm);
            if (po != null) ParticleItemMatrix.punchyOffPoseFrozen = new Matrix4f(po);
        }

        // Apply the outline composite before the hand particles are drawn.
        if (OutlineConfig.enabled) {
            // This must run before the hand particles below so they are drawn over the composited
            // outline.
            OutlineCompositor.applyCompositeEarly();
        }

        if (IrisCompat.isShaderPackActive()) {
            // With a shader pack, hand particles are rendered through the compositor's framebuffer.
            OutlineCompositor.renderHandParticlesToFb(camera, partialTicks, lightTexture);
        } else {
            ParticleGlowCompositor.renderGlow(mc, camera, partialTicks, lightTexture);

            // Flag the hand pass while the hand-held glow enchant particles are rendered.
            GlowEnchantParticle.renderHandPass = true;
            // The flag is cleared in finally, so an exception here cannot leave later particle
            // passes treated as hand-pass renders.
            try {
                HandParticleRenderer.renderWithBorrowed(mc.particleEngine, lightTexture, camera,
                        partialTicks, GlowEnchantParticle.GLOW_ENCHANT_HAND);
            } finally {
                GlowEnchantParticle.renderHandPass = false;
            }
        }

        // Restore the default depth-test state.
        RenderSystem.enableDepthTest();
    }
}
