/*
 * Hooks every return point of LevelRenderer.render and calls ContourHandPass.flushWorld there. The
 * world contour pass is therefore flushed after the level has been rendered, once per render call.
 * When OutlineDebug is enabled, the hook first records that it was reached and logs one element of
 * the FrameCamera matrix. The render arguments are received but not used.
 */
package com.cytador.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.cytador.client.contour.ContourHandPass;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.gl.FrameCamera;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>FLUSH du mode CONTOUR dans le MONDE : à la fin du {@code render(...)} du
 * {@link LevelRenderer}, appelle {@link ContourHandPass#flushWorld}.
 */
@Mixin(LevelRenderer.class)
public abstract class WorldContourFlushMixin {

    /** Fin du {@code render(...)} : flush de la passe monde. */
    @Inject(method = "render(Lcom/mojang/blaze3d/resource/GraphicsResourceAllocator;"
                    + "Lnet/minecraft/client/DeltaTracker;"
                    + "Z"
                    + "Lnet/minecraft/client/renderer/state/level/CameraRenderState;"
                    + "Lorg/joml/Matrix4fc;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"
                    + "Lorg/joml/Vector4f;Z)V",
            at = @At("RETURN"))
    private void cytador$flushWorldContour(GraphicsResourceAllocator allocator,
            DeltaTracker deltaTracker, boolean renderBlockOutline,
            CameraRenderState cameraState, Matrix4fc projection, GpuBufferSlice fogBuffer,
            Vector4f fogColor, boolean skyDarken, CallbackInfo ci) {
        // Diagnostic (OFF par defaut) : projection courante de FrameCamera.
        if (OutlineDebug.enabled) {
            OutlineDebug.bump("C.ancreMonde.atteinte");
            // pr starts as the identity, so when FrameCamera.get() returns null the logged m11 is
            // 1.0000. Otherwise the camera matrix is copied into pr before it is read.
            Matrix4f pr = new Matrix4f(); Matrix4f cam0 = FrameCamera.get(); if (cam0 != null) pr.set(cam0);
            OutlineDebug.bump("C.ancreMonde.projection", String.format("m11=%.4f (monde attendu, bras vaut 1,4281)", pr.m11()));
        }
        // The flush runs whether or not debug is enabled, after any diagnostic reads of
        // FrameCamera.
        ContourHandPass.flushWorld();
    }
}
