/*
 * At the point where a layer hands its model to a SpecialModelRenderer, replays that renderer once
 * more through BEWLRCapture.doCapture, using the stack and display context recorded in
 * CurrentItem. The injection never cancels, so the normal special submit still follows. Guards
 * skip the shadow pass, calls made while a capture is replaying, a layer without a renderer, and
 * an empty stack or missing context.
 */
package com.cytador.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.client.BEWLRCapture;
import com.cytador.client.CaptureCollector;
import com.cytador.client.CurrentItem;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.debug.OutlineDebug;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures items drawn through a
 * {@link net.minecraft.client.renderer.special.SpecialModelRenderer}
 * (shields, tridents and similar).
 *
 * <p>The inject sits at the {@code SpecialModelRenderer.submit} call inside
 * {@code LayerRenderState.submit}; the special renderer is replayed through
 * {@link BEWLRCapture#doCapture} with the stack and display context recorded in
 * {@link CurrentItem}.</p>
 */
@Mixin(ItemStackRenderState.LayerRenderState.class)
public abstract class LayerRenderStateSpecialMixin {

    /**
     * Typed with Object so the lambda can pass extractArgument's result back into submit without
     * knowing the argument type.
     */
    @Shadow private SpecialModelRenderer<Object> specialRenderer;

    /** Foil type of the layer, read for debug counters. */
    @Shadow private ItemStackRenderState.FoilType foilType;

    /**
     * Used only for the foil debug counter below.
     */
    @Unique
    private ItemStackRenderState.FoilType rbFoilType() { return this.foilType; }

    @Inject(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/special/SpecialModelRenderer;submit(Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;IIZI)V"))
    private void cytador$captureSpecial(PoseStack pose, SubmitNodeCollector collector,
                                          int light, int overlay, int packedColor,
                                          CallbackInfo ci) {
        if (OutlineDebug.enabled) {
            OutlineDebug.bump("W.special.contexte." + CurrentItem.context());
        }
        // Nothing is captured during the shadow pass.
        if (IrisCompat.isRenderingShadowPass()) {
            OutlineDebug.bump("W.special.passeOmbres");
            return;
        }
        // Skip calls made while a capture is already replaying.
        if (BEWLRCapture.capturing || CaptureCollector.capturing) {
            OutlineDebug.bump("W.special.reentrance");
            return;
        }

        // Copied into a local so the capture lambda holds an effectively final reference.
        SpecialModelRenderer<Object> renderer = this.specialRenderer;
        if (renderer == null) return;

        ItemStack stack = CurrentItem.stack();
        ItemDisplayContext context = CurrentItem.context();
        // Without a recorded stack and context there is nothing to rebuild the renderer's argument
        // from, so no replay happens.
        if (stack.isEmpty() || context == null) {
            OutlineDebug.bump("W.special.sansItem");
            return;
        }
        if (OutlineDebug.enabled) {
            OutlineDebug.bump("W.special.vu." + renderer.getClass().getSimpleName());
        }
        if (OutlineDebug.enabled) {
            OutlineDebug.bump("Z.special.foil." + (rbFoilType() != null
                    && rbFoilType() != ItemStackRenderState.FoilType.NONE ? "oui" : "non"));
        }

        // doCapture calls the lambda with its own stack, pose, buffer, light and overlay; the
        // lambda derives the argument from that stack, passes false for the boolean argument and
        // reuses this layer's packedColor.
        BEWLRCapture.doCapture(
            (itemStack, displayContext, poseStack, bufferSource, lightCoords, overlayCoords) ->
                renderer.submit(
                    renderer.extractArgument(itemStack),
                    poseStack, bufferSource, lightCoords, overlayCoords, false, packedColor),
            stack, context, pose, collector, light, overlay
        );
    }
}
