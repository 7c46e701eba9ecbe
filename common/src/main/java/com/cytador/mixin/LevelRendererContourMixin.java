package com.cytador.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuSampler;
import com.cytador.client.contour.ContourHandPass;
import com.cytador.client.debug.OutlineDebug;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * World contour injection point: at HEAD of
 * {@link net.minecraft.client.renderer.chunk.ChunkSectionsToRender#renderGroup ChunkSectionsToRender::renderGroup},
 * only for the {@link ChunkSectionLayerGroup#TRANSLUCENT} group, flushes the
 * world contour through {@link ContourHandPass#flushWorld()}.
 */
@Mixin(ChunkSectionsToRender.class)
public abstract class LevelRendererContourMixin {

    /**
     * At HEAD, so the world contour is flushed before the translucent chunk sections are drawn.
     */
    @Inject(
        method = "renderGroup(Lnet/minecraft/client/renderer/chunk/ChunkSectionLayerGroup;Lcom/mojang/blaze3d/textures/GpuSampler;)V",
        at = @At("HEAD")
    )
    private void cytador$flushWorldContour(ChunkSectionLayerGroup layerGroup, GpuSampler sampler, CallbackInfo ci) {
        // Model-view matrix during the world pass.
        if (OutlineDebug.enabled) {
            // Logged for every layer group, before the translucent filter below.
            OutlineDebug.bump("O.mvPendantLaPasse", OutlineDebug.mat(RenderSystem.getModelViewMatrixCopy()));
        }
        if (layerGroup != ChunkSectionLayerGroup.TRANSLUCENT) return;
        // Whether an output color texture override is live at this point.
        if (OutlineDebug.enabled) {
            OutlineDebug.bump("A.cible.1passeMonde", RenderSystem.outputColorTextureOverride != null ? "OVERRIDE VIVANT" : "aucun");
        }
        // Runs once per renderGroup call for the TRANSLUCENT group and for no other group.
        ContourHandPass.flushWorld();
    }
}
