/*
 * Two HEAD injections into ItemInHandRenderer send the local player's first-person arm and held
 * item into a separate mask capture buffer; neither cancels, so the normal hand rendering still
 * runs afterward. When Punchy! is active, the submitHandsWithItems hook re-renders the hands
 * through PunchyCompat. Otherwise the submitArmWithItem hook calls the shadowed method again with
 * the capture buffer. Under shaders, both hooks build a fresh PoseStack from the global model-view
 * times the current pose, render into PlayerMaskRenderer.armCaptureBuffer() and draw it right away
 * with the arm projection. Static reentrancy flags keep each re-dispatched call from capturing
 * again, and PlayerMaskRenderer.maskItemPass is raised around each re-render and restored in
 * finally.
 */
package com.cytador.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.PlayerMaskRenderer;
import com.cytador.client.RenderStageMarker;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.fb.PlayerMaskFramebuffer;
import com.cytador.client.gl.FrameCamera;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the local player's first-person arm and held item into the player
 * mask buffer.
 *
 * <ul>
 *   <li>{@code submitHandsWithItems}: Punchy! path, re-dispatched through
 *       {@link PunchyCompat#renderFirstPerson}.</li>
 *   <li>{@code submitArmWithItem}: path used when Punchy! is not active.</li>
 * </ul>
 */
@Mixin(value = ItemInHandRenderer.class, priority = 1500)
public abstract class ItemInHandRendererMixin {

    /**
     * Calling this runs the real private submitArmWithItem of the renderer; Mixin discards this
     * body, so the AssertionError is never reached.
     */
    @Shadow
    private void submitArmWithItem(AbstractClientPlayer player,
                                   float partialTicks, float pitch, InteractionHand hand,
                                   float swingProgress, ItemStack item, float equipProgress,
                                   PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                                   int light) {
        throw new AssertionError("@Shadow stub");
    }

    /** Reentrancy guard for the {@code submitArmWithItem} capture. */
    private static boolean cytador$hmiArmReentrant = false;

    /**
     * Frame id of the last recorded mask pass in mode 1 under shaders; only the
     * first pass of a frame records.
     */
    @Unique
    private static long cytador$dernierePasseMasque = -1L;

    /** Empties the shared player mask buffer, if it exists. */
    @Unique
    private static void cytador$videMasque() {
        // A null result means no mask buffer exists yet, so there is nothing to empty.
        PlayerMaskFramebuffer rbFb = PlayerMaskFramebuffer.get();
        if (rbFb != null) {
            rbFb.clear();
            OutlineDebug.bump("K.mains.masqueVide");
        }
    }

    /** Reentrancy guard for the Punchy! re-dispatch. */
    private static boolean cytador$punchyReentrant = false;

    /**
     * Re-renders the local player's first-person hands through Punchy! into the
     * arm capture buffer, then draws the captured mask with the arm projection.
     * Only the local player's own hands are captured.
     */
    @Inject(method = "submitHandsWithItems", at = @At("HEAD"))
    private void cytador$capturePunchyArmMask(float partialTicks, PoseStack poseStack,
            SubmitNodeCollector rbCollector, LocalPlayer player, int combinedLight,
            CallbackInfo ci) {
        // Each early exit bumps its own counter, so the debug output shows which guard ended the
        // hook on a given frame.
        OutlineDebug.bump("K.mains.entree");
        // The hands were already taken by the arm capture this frame.
        if (PlayerMaskRenderer.rbBrasPreleve) {
            OutlineDebug.bump("K.mains.remplaceParPrelevement");
            return;
        }
        // First-person hands are not captured during the shadow pass.
        if (IrisCompat.isRenderingShadowPass()) {
            OutlineDebug.bump("K.mains.passeOmbres");
            return;
        }
        // The flag is true only while PunchyCompat.renderFirstPerson runs below; if that rendering
        // reaches submitHandsWithItems again, this exit stops a second capture and endless
        // recursion.
        if (cytador$punchyReentrant) {
            OutlineDebug.bump("K.mains.reentrancePunchy");
            return;
        }
        // While PlayerMaskRenderer reports a capture in progress, the hands are left to that
        // capture.
        if (PlayerMaskRenderer.captureActive) {
            OutlineDebug.bump("K.mains.captureActive");
            return;
        }
        if (!OutlineConfig.enabled) {
            OutlineDebug.bump("K.mains.desactive");
            return;
        }
        // The shaders flag decides two things: whether the config allows a player mask at all, and
        // how the mode switch below behaves.
        boolean shaders = IrisCompat.useDeferredOutline();
        if (shaders && !OutlineConfig.playerMaskUnderShaders) {
            OutlineDebug.bump("K.mains.optionShaders");
            return;
        }
        // Player mask mode under shaders: 0 empties the mask, 1 records at most
        // one mask pass per frame.
        switch (PlayerMaskRenderer.rbMasqueSousShaders) {
            case 0 -> {
                if (shaders) {
                    cytador$videMasque();
                    OutlineDebug.bump("K.mains.shadersSansMasque");
                    return;
                }
            }
            // Worked example: the first call in frame 42 stores 42 and records; a later call in
            // frame 42 returns; frame 43 records again.
            case 1 -> {
                if (shaders) {
                    long rbF = OutlineDebug.frameId;
                    if (cytador$dernierePasseMasque == rbF) {
                        OutlineDebug.bump("K.mains.secondePasseIgnoree");
                        return;
                    }
                    cytador$dernierePasseMasque = rbF;
                }
            }
            // Other modes, and modes 0 and 1 without shaders, go on to the capture.
            default -> { }
        }
        if (!PunchyCompat.isActive()) {
            OutlineDebug.bump("K.mains.sansPunchy");
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            OutlineDebug.bump("K.mains.vueExterieure");
            return;
        }
        // Compared by identity, so only the instance held by Minecraft as its current player is
        // captured.
        if (mc.player == null || mc.player != player) {
            OutlineDebug.bump("K.mains.autreJoueur");
            return;
        }

        // The new stack starts from a single matrix that already holds the full transform, because
        // the capture buffer does not see the global model-view on its own.
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrixCopy())
                .mul(poseStack.last().pose());
        // armProjection fills the matrix it is given; a null result ends the hook before anything
        // is rendered.
        Matrix4f proj = FrameCamera.armProjection(new Matrix4f());
        if (proj == null) {
            OutlineDebug.bump("K.mains.projAbsente");
            return;
        }
        PoseStack ps = new PoseStack();
        ps.last().pose().set(modelView);
        // Matrix3f.normal() turns the upper 3x3 of the model-view into its normal matrix, so
        // normals follow the same combined transform as positions.
        ps.last().normal().set(new Matrix3f(modelView).normal());
        // The previous value is kept and restored in finally, so an outer pass keeps its setting
        // even if rendering throws.
        boolean prevMask = PlayerMaskRenderer.maskItemPass;
        PlayerMaskRenderer.maskItemPass = true;
        cytador$punchyReentrant = true;
        try {
            // The cast through Object refers to the target renderer instance; output goes to the
            // capture buffer instead of the game's collector.
            PunchyCompat.renderFirstPerson(
                    (ItemInHandRenderer) (Object) this, player, partialTicks,
                    ps, PlayerMaskRenderer.armCaptureBuffer(), combinedLight);
        } finally {
            PlayerMaskRenderer.maskItemPass = prevMask;
            cytador$punchyReentrant = false;
        }
        PunchyCompat.captureOurPivot();
        // The key is built only with debug on, for example "R.masque.punchy.passe.shaders.mode1".
        if (OutlineDebug.enabled)
            OutlineDebug.bump("R.masque.punchy.passe."
                    + (shaders ? "shaders" : "sansShaders")
                    + ".mode" + PlayerMaskRenderer.rbMasqueSousShaders);
        // The captured hands are drawn now with the arm projection, not later with the world
        // projection.
        PlayerMaskRenderer.drawArmCaptureInline(proj);
    }

    /**
     * Captures the first-person arm and held item into the player mask when
     * Punchy! is not active. Under shaders the capture is drawn immediately with
     * the arm projection; otherwise it goes through the mask framebuffer.
     */
    @Inject(
            method = "submitArmWithItem(Lnet/minecraft/client/player/AbstractClientPlayer;FFLnet/minecraft/world/InteractionHand;FLnet/minecraft/world/item/ItemStack;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V",
            at = @At("HEAD"))
    private void cytador$captureHmiArmMask(AbstractClientPlayer player, float partialTicks, float pitch,
                                             InteractionHand hand, float swingProgress, ItemStack stack,
                                             float equipProgress, PoseStack poseStack,
                                             SubmitNodeCollector buffer, int light,
                                             CallbackInfo ci) {
        OutlineDebug.bump("K.bras.entree");
        // First-person hands are not captured during the shadow pass.
        if (IrisCompat.isRenderingShadowPass()) {
            OutlineDebug.bump("K.bras.passeOmbres");
            return;
        }
        // The stage marker is set only after the shadow-pass check, so shadow-pass calls do not
        // mark it.
        RenderStageMarker.set("2 passe main");
        // The re-dispatched submitArmWithItem calls below enter this same HEAD injection; the flag
        // sends them straight to the vanilla body so only the outer call captures.
        if (cytador$hmiArmReentrant) {
            OutlineDebug.bump("K.bras.reentrance");
            return;
        }
        if (PlayerMaskRenderer.captureActive) {
            OutlineDebug.bump("K.bras.captureActive");
            return;
        }
        if (!OutlineConfig.enabled) {
            OutlineDebug.bump("K.bras.desactive");
            return;
        }
        // Held maps are not captured.
        if (stack.has(DataComponents.MAP_ID)) {
            OutlineDebug.bump("K.bras.carte");
            return;
        }
        boolean shaders = IrisCompat.useDeferredOutline();
        if (shaders && !OutlineConfig.playerMaskUnderShaders) {
            OutlineDebug.bump("K.bras.optionShaders");
            return;
        }
        // Punchy! hands are captured by the submitHandsWithItems hook instead.
        if (PunchyCompat.isActive()) {
            OutlineDebug.bump("K.bras.punchy");
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            OutlineDebug.bump("K.bras.vueExterieure");
            return;
        }
        if (mc.player == null) {
            OutlineDebug.bump("K.bras.joueurNul");
            return;
        }

        // The shaders branch follows the Punchy! hook: combined model-view, arm projection,
        // re-render into the capture buffer, then an immediate draw.
        if (shaders) {
            Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrixCopy())
                    .mul(poseStack.last().pose());
            Matrix4f proj = FrameCamera.armProjection(new Matrix4f());
            if (proj == null) {
                OutlineDebug.bump("K.bras.projAbsente");
                return;
            }
            // Compares m11 of the arm projection with m11 of the world matrix; NaN stands for a
            // missing world matrix.
            if (OutlineDebug.enabled) {
                Matrix4f rbMonde = FrameCamera.get();
                OutlineDebug.bump("K.bras.projection", String.format(
                    "retenue m11=%.4f, monde m11=%.4f",
                    proj.m11(), rbMonde != null ? rbMonde.m11() : Float.NaN));
            }
            PoseStack ps = new PoseStack();
            ps.last().pose().set(modelView);
            ps.last().normal().set(new Matrix3f(modelView).normal());

            boolean prevMask = PlayerMaskRenderer.maskItemPass;
            PlayerMaskRenderer.maskItemPass = true;
            cytador$hmiArmReentrant = true;
            try {
                // Runs the vanilla arm render once more, into the capture buffer and with the
                // rebuilt stack; its own HEAD hook exits at the reentrancy check.
                submitArmWithItem(player, partialTicks, pitch, hand, swingProgress, stack,
                        equipProgress, ps, PlayerMaskRenderer.armCaptureBuffer(), light);
            } finally {
                PlayerMaskRenderer.maskItemPass = prevMask;
                cytador$hmiArmReentrant = false;
            }

            // Logs the translation column and m00 of the combined matrix, keyed by hand.
            if (OutlineDebug.enabled) {
                OutlineDebug.bump("K.bras.pose." + hand, String.format(
                    "t(%.3f %.3f %.3f) m00=%.3f",
                    modelView.m30(), modelView.m31(), modelView.m32(), modelView.m00()));
            }
            PlayerMaskRenderer.drawArmCaptureInline(proj);
            OutlineDebug.bump("K.bras.dessinImmediat");
            // Returning here keeps the framebuffer path below from also running under shaders.
            return;
        }

        // A null from unwrap or a missing framebuffer ends the hook before any flag is changed, so
        // nothing needs restoring.
        SubmitNodeCollector bs = IrisCompat.unwrap(buffer);
        if (bs == null) return;
        PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
        if (maskFb == null) return;

        // Flags are set before the try, so the finally always restores them, including after a
        // caught failure.
        cytador$hmiArmReentrant = true;
        boolean prevMaskItem = PlayerMaskRenderer.maskItemPass;
        PlayerMaskRenderer.maskItemPass = true;
        try {
            // Only the first arrival with an empty buffer clears it, so earlier
            // content of the same frame is kept.
            if (!maskFb.hasContent()) maskFb.clear();
            // With a shader pack active the arm mask is not captured; the
            // buffer is emptied instead.
            if (IrisCompat.isShaderPackActive()) {
                maskFb.clear();
                OutlineDebug.bump("X.masque.irisIgnore");
            } else {
                // armDrewSomething is reset first, so the check after the render reflects only
                // this call.
                PlayerMaskRenderer.resetArmDrew();
                SubmitNodeCollector maskBs = PlayerMaskRenderer.armCaptureBuffer();
                try {
                    submitArmWithItem(player, partialTicks, pitch, hand, swingProgress,
                            stack, equipProgress, poseStack, maskBs, light);
                } finally {
                    // Flushing in finally draws whatever was batched even if the arm render
                    // throws.
                    PlayerMaskRenderer.flushArmBatchNow();
                }
                // A render that drew nothing is only counted, not treated as an error.
                if (!PlayerMaskRenderer.armDrewSomething) {
                    OutlineDebug.bump("M.masque.vidNonDeclare");
                }
            }
        } catch (Throwable t) {
            // Any failure is logged and swallowed, so the vanilla arm render after this hook still
            // runs.
            CytaDor.LOGGER.warn("AS-Outline: HMI arm mask capture failed: {}", t.toString());
        } finally {
            PlayerMaskRenderer.maskItemPass = prevMaskItem;
            cytador$hmiArmReentrant = false;
        }
    }

}
