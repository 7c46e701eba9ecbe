package com.cytador.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.client.GlowEnchantParticle;
import com.cytador.client.GnetumCompat;
import com.cytador.client.IrisCompat;
import com.cytador.client.OutlineCompositor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.ParticleGlowCompositor;
import com.cytador.client.ParticleItemMatrix;
import com.cytador.client.PunchyCompat;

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
 * After the hands and held items are drawn, records the hand projection,
 * applies the early outline composite and renders hand particles (into the
 * hand FB under shaders, otherwise into the main scene with a glow pass).
 * Re-enables depth testing afterwards.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    @Shadow private LightTexture lightTexture;

    /**
     * Runs right after renderHandsWithItems returns, while the hand projection is still current
     * and the hands are already drawn.
     */
    @Inject(method = "renderItemInHand(Lnet/minecraft/client/Camera;FLorg/joml/Matrix4f;)V", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderHandsWithItems(FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;Lnet/minecraft/client/player/LocalPlayer;I)V",
            shift = At.Shift.AFTER))
    private void cytador$afterHandsWithItems(Camera camera, float partialTick,
                                                 Matrix4f projMatrix, CallbackInfo ci) {
        // Placed before the early returns, so it runs on every hand render, even with no level or
        // particles disabled.
        GnetumCompat.ensureUncached();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (!OutlineConfig.enchantParticles) return;

        // Copied so the stored hand projection stays fixed if the returned matrix is later
        // changed.
        ParticleItemMatrix.handProj = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix());

        // Freeze copies of Punchy's main-hand and off-hand poses recorded
        // during this frame's hand render.
        if (com.cytador.client.PunchyCompat.isActive()) {
            // A null pose leaves the previous frozen copy in place. Copies keep this frame's pose
            // even if the source fields are overwritten later.
            org.joml.Matrix4f pm = com.cytador.client.ParticleItemMatrix.punchyMainPose;
            org.joml.Matrix4f po = com.cytador.client.ParticleItemMatrix.punchyOffPose;
            if (pm != null) com.cytador.client.ParticleItemMatrix.punchyMainPoseFrozen =
                    new org.joml.Matrix4f(pm);
            if (po != null) com.cytador.client.ParticleItemMatrix.punchyOffPoseFrozen =
                    new org.joml.Matrix4f(po);
        }
        if (OutlineConfig.enabled) OutlineCompositor.applyCompositeEarly();

        if (IrisCompat.isShaderPackActive()) {
            // Shader pack active: hand particles are rendered into the hand FB.
            OutlineCompositor.renderHandParticlesToFb(camera, partialTick, lightTexture);
        } else {
            ParticleGlowCompositor.renderGlow(mc, camera, partialTick, lightTexture);
            // Hand-particle pass drawn into the main scene, limited to the
            // hand glow-enchant render type.
            GlowEnchantParticle.renderHandPass = true;
            // finally clears the flag even if particle rendering throws; otherwise later particle
            // passes would still run as the hand pass.
            try {
                // The filter limits this pass to the hand glow-enchant type, so other particles
                // aren't drawn twice.
                mc.particleEngine.render(lightTexture, camera, partialTick,
                        null, type -> type == GlowEnchantParticle.GLOW_ENCHANT_HAND);
            } finally {
                GlowEnchantParticle.renderHandPass = false;
            }
        }
        // Depth testing is restored whichever branch ran; the early returns above skip this.
        RenderSystem.enableDepthTest();
    }

}
