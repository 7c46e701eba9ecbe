/*
 * Runs at the start of each submitItem call and, when the CONTOUR outline style is active, builds
 * an outline for the submitted item and passes it to ContourEmit with the current pose. A chain of
 * early returns filters out disabled config, BEWLR or contour captures in progress, Iris shadow
 * passes, empty quads or stacks, untargeted items or display contexts, ring-only items and poses
 * judged too far away. Generated plates are traced from the first quad's sprite; any other model
 * is traced from its quad geometry. The item stack is read from CurrentItem rather than from the
 * method arguments.
 */
package com.cytador.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.client.BEWLRCapture;
import com.cytador.client.CaptureCollector;
import com.cytador.client.CurrentItem;
import com.cytador.client.HeldItemDetection;
import com.cytador.client.OutlineConfig;
import com.cytador.client.color.OutlineColor;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.compat.ContourCompat;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.contour.ContourEmit;
import com.cytador.client.contour.ContourHandPass;
import com.cytador.client.contour.ItemContour;
import com.cytador.client.contour.ModelQuads;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.gl.FrameCamera;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>Contour des items ORDINAIRES (mode {@code CONTOUR}) : au submit de l'item,
 * calcule le contour de son modele et l'emet avec la pose courante.
 */
@Mixin(SubmitNodeCollection.class)
public abstract class SubmitItemContourMixin {

    @Inject(method = "submitItem", at = @At("HEAD"))
    private void cytador$contourItemOrdinaire(PoseStack poseStack, ItemDisplayContext displayContext,
            int packedLight, int packedOverlay, int outlineColor, int[] tintLayers,
            List<BakedQuad> quads, ItemStackRenderState.FoilType foilType, CallbackInfo ci) {
        if (!OutlineConfig.enabled) return;
        if (OutlineConfig.outlineStyle != OutlineConfig.OutlineStyle.CONTOUR) return;
        // Submits made while a BEWLR or contour capture is running return here with no contour.
        if (BEWLRCapture.capturing || CaptureCollector.capturing) return;
        // Passe d'ombres d'Iris : pas de contour.
        if (IrisCompat.isRenderingShadowPass()) return;
        // An empty list leaves nothing to trace, and the plate branch below reads quads.get(0),
        // which needs at least one quad.
        if (quads == null || quads.isEmpty()) return;

        // An empty stack from CurrentItem ends the call.
        ItemStack stack = CurrentItem.stack();
        if (stack.isEmpty()) return;
        if (!OutlineTargets.shouldOutline(stack)) return;
        if (!OutlineTargets.contextAllowed(displayContext)) return;
        if (ContourCompat.ringOnly(stack)) return;
        // Trop loin : pas de contour.
        if (ContourEmit.tooFar(poseStack.last())) return;

        // Plaque generee : contour tire du sprite de la premiere face ; sinon
        // contour tire de la geometrie des quads.
        float[] contour;
        // A null sprite on a generated plate ends the call without recording a failure, unlike a
        // null contour below.
        if (ModelQuads.isGeneratedPlate(quads)) {
            TextureAtlasSprite sprite = quads.get(0).materialInfo().sprite();
            if (sprite == null) return;
            contour = ItemContour.get(sprite, OutlineConfig.contourThickness);
        } else {
            contour = ItemContour.get(ModelQuads.of(quads), OutlineConfig.contourThickness);
        }
        // A null contour is recorded as a failure for this stack through ContourCompat and counted
        // in debug.
        if (contour == null) {
            ContourCompat.noterEchecContour(stack);
            OutlineDebug.bump("C.contour.trace.nul");
            return;
        }

        // fpHeld tells ContourEmit whether the local player holds the item in first person. The
        // Replay carries the stack, quads and display context.
        boolean fpHeld = HeldItemDetection.heldLocalFirstPerson(stack, displayContext);
        // OutlineColor.forItem must return at least three components, read here as red, green and
        // blue.
        float[] col = OutlineColor.forItem(stack, quads);
        if (OutlineDebug.enabled) OutlineDebug.bump("C.contour.item." + (fpHeld ? "main" : "monde"),
                stack.getItem() + String.format(" r=%.2f v=%.2f b=%.2f", col[0], col[1], col[2]));
        ContourEmit.emit(contour, poseStack.last(), FrameCamera.collector(), fpHeld,
                new ContourHandPass.Replay(stack, quads, null, displayContext),
                packedLight, packedOverlay, col[0], col[1], col[2]);
    }

}
