/*
 * This mixin hooks the game renderer at two points. At the start of method_22709 it flushes hand
 * contour work that is queued while a shader pack is active. In method_3172, just before
 * field_4028.method_3315, it clears the contour and hand-pass state every frame. When enchant
 * particles are enabled, it also stores the hand projection, freezes the Punchy poses and draws
 * the in-hand enchant particles and their glow. It uses a dedicated framebuffer under a shader
 * pack and a direct glow pass otherwise.
 */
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

import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_765;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Après le rendu des mains : réinitialise les passes de main, fige les matrices de la main
 * et rend les particules d'enchantement en main ainsi que leur lueur.
 */
@Mixin(class_757.class)
public abstract class GameRendererMixin {

    /**
     * Shadowed renderer field of type class_765. It is passed unchanged to both particle rendering
     * paths below.
     */
    @Shadow private class_765 field_4028;

    @Inject(method = "method_22709(Lorg/joml/Matrix4f;)V", at = @At("HEAD"))
    private void cytador$flushHandContour(CallbackInfo ci) {
        // Nothing happens here without a shader pack or without pending contour work.
        if (IrisCompat.isShaderPackActive() && ContourHandPass.hasPending()) {
            ContourHandPass.flush();
        }
    }

    /**
     * Injected just before field_4028.method_3315 is invoked inside method_3172.
     */
    @Inject(
            method = "method_3172(Lnet/minecraft/class_4184;FLorg/joml/Matrix4f;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_765;method_3315()V"))
    private void cytador$afterHandsWithItems(final class_4184 camera,
                                               final float partialTick,
                                               final Matrix4f projMatrix,
                                               final CallbackInfo ci) {
        GnetumCompat.ensureUncached();

        final class_310 mc = class_310.method_1551();
        // With no level loaded (field_1687 null), no state is reset or rendered, so the earlier
        // pass state is kept.
        if (mc.field_1687 == null) return;

        // The reset comes before the particle option check, so contour and hand-pass state is
        // cleared even when enchant particles are turned off.
        ContourHandPass.clear();
        HandRenderPass.reset();

        if (!OutlineConfig.enchantParticles) return;

        // The matrix is copied, so later changes to the render system projection leave the stored
        // hand projection untouched.
        ParticleItemMatrix.handProj = new Matrix4f(RenderSystem.getProjectionMatrix());

        // A null Punchy pose leaves the previous frozen copy in place rather than clearing it.
        if (PunchyCompat.isActive()) {
            final Matrix4f pm = ParticleItemMatrix.punchyMainPose;
            final Matrix4f po = ParticleItemMatrix.punchyOffPose;
            if (pm != null) ParticleItemMatrix.punchyMainPoseFrozen = new Matrix4f(pm);
            if (po != null) ParticleItemMatrix.punchyOffPoseFrozen = new Matrix4f(po);
        }

        if (OutlineConfig.enabled) {
            OutlineCompositor.applyCompositeEarly();
        }

        // Avec un shaderpack (Iris), les particules de main passent par un framebuffer dédié.
        if (IrisCompat.isShaderPackActive()) {
            OutlineCompositor.renderHandParticlesToFb(camera, partialTick, this.field_4028);
        } else {
            ParticleGlowCompositor.renderGlow(mc, camera, partialTick, this.field_4028);
            GlowEnchantParticle.renderHandPass = true;
            // renderHandPass is raised only around the borrowed render call. Because it is lowered
            // in finally, an exception from the renderer cannot leave it set.
            try {
                HandParticleRenderer.renderWithBorrowed(mc.field_1713, this.field_4028, camera, partialTick,
                        GlowEnchantParticle.GLOW_ENCHANT_HAND);
            } finally {
                GlowEnchantParticle.renderHandPass = false;
            }
        }
        // The depth test is re-enabled on both the shader-pack path and the direct path, but not
        // on the early returns above.
        RenderSystem.enableDepthTest();
    }
}
