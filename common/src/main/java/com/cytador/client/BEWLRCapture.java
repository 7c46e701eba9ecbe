package com.cytador.client;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.CytaDor;
import com.cytador.client.color.ChameleonColor;
import com.cytador.client.color.OutlineColor;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.compat.ContourCompat;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.contour.BewlrGeometry;
import com.cytador.client.contour.ContourEmit;
import com.cytador.client.contour.ContourHandPass;
import com.cytador.client.contour.ItemContour;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.fb.OutlineFramebuffer;
import com.cytador.client.gl.FrameCamera;
import com.cytador.client.particle.ParticleItemMatrix;

import java.util.function.Function;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.joml.Matrix4f;

/**
 * Outlines items drawn by a BlockEntityWithoutLevelRenderer: either as a
 * contour shell of their geometry, or by replaying the renderer through a
 * {@link CaptureCollector} with {@link AlternatingSolidBufferSource} into the
 * silhouette ring buffer.
 * No-op when disabled, for orthographic (GUI) renders, for blocked contexts
 * or when occluded by blocks.
 */
public final class BEWLRCapture {

    /** True while a silhouette replay is running. */
    public static volatile boolean capturing = false;

    public static volatile boolean fromCallSite = false;

    private BEWLRCapture() {}

    /**
     * Adds at most one outline for this draw: a contour, a deferred silhouette or a direct replay,
     * never more than one. Every early return adds nothing.
     */
    public static void doCapture(ItemReplay renderer, ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                          SubmitNodeCollector buffer, int packedLight, int packedOverlay) {
        if (stack.isEmpty()) return;
        if (!OutlineConfig.enabled) return;
        if (PlayerMaskRenderer.maskItemPass) return;

        // Only perspective (world) renders are outlined; orthographic GUI
        // renders and a missing projection are skipped.
        ProjectionType rbProj = RenderSystem.getProjectionType();
        if (rbProj == null || rbProj == ProjectionType.ORTHOGRAPHIC) return;

        if (!OutlineTargets.shouldOutline(stack)) return;

        if (ContourCompat.skipOutline(stack)) return;
        if (!OutlineTargets.contextAllowed(context)) return;

        // Beyond the user's context filter, only hand, ground and fixed draws get an outline.
        // Every other context returns here.
        if (context != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                && context != ItemDisplayContext.GROUND
                && context != ItemDisplayContext.FIXED) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // First-person draws count as the local player's held item, and so do
        // third-person hand draws in first-person camera mode that belong to
        // the hand pass, have no render entity, or match the local player's
        // hand stacks.
        boolean held3rdPersonContext =
                context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                        || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // Both identity and same-item-and-components matches count, so an equal copy of a hand
        // stack still counts as held.
        boolean heldLocalFp = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || (held3rdPersonContext && mc.player != null
                        && mc.options.getCameraType() == CameraType.FIRST_PERSON
                        && (HandRenderPass.active
                        || CurrentRenderEntity.get() == null || stack == mc.player.getMainHandItem() || stack == mc.player.getOffhandItem()
                        || ItemStack.isSameItemSameComponents(stack, mc.player.getMainHandItem())
                        || ItemStack.isSameItemSameComponents(stack, mc.player.getOffhandItem())));

        // The local player's held items are never ray-tested. Other items are tested only on the
        // ground, in a frame, or in another entity's hand.
        if (!heldLocalFp) {
            boolean shouldRaycast = false;
            if (context == ItemDisplayContext.GROUND || context == ItemDisplayContext.FIXED) {
                shouldRaycast = true;
            } else if (context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
                Entity currentEntity = CurrentRenderEntity.get();
                // With no render entity, or with the local player as the entity, shouldRaycast
                // stays false and no occlusion test runs.
                if (currentEntity != null && currentEntity != mc.player) {
                    shouldRaycast = true;
                }
            }
            if (shouldRaycast && BlockOcclusion.isOccluded(poseStack)) return;
        }

        // CONTOUR mode: extruded shell of the BEWLR's own geometry. Untraceable
        // renderers, ringOnly items and geometry without a contour fall through
        // to the ring.
        if (OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.CONTOUR
                && BewlrGeometry.isTraceable(renderer)
                && !ContourCompat.ringOnly(stack)) {
            // Being too far for a contour ends the method. It does not fall back to the ring.
            if (ContourEmit.tooFar(poseStack.last())) return;
            float[] contour = ItemContour.get(
                    BewlrGeometry.of(renderer, stack, context),
                    OutlineConfig.contourThickness);
            // A null contour falls through to the ring path below.
            if (contour != null) {
                float[] contourCol = OutlineColor.forBewlr(stack);
                if (OutlineDebug.enabled) OutlineDebug.bump("C.contour.bewlr." + (heldLocalFp ? "main" : "monde"),
                        stack.getItem() + String.format(" r=%.2f v=%.2f b=%.2f", contourCol[0], contourCol[1], contourCol[2]));
                ContourEmit.emit(contour, poseStack.last(), buffer, heldLocalFp,
                        new ContourHandPass.Replay(stack, null, renderer, context),
                        packedLight, packedOverlay,
                        contourCol[0], contourCol[1], contourCol[2]);
                return;
            }
        }

        if (!OutlineConfig.ringEnabled) return;

        if (OutlineFramebuffer.get() == null) return;
        float[] bewlrCol = OutlineColor.forBewlr(stack);
        OutlineCompositor.setActiveColor(bewlrCol[0], bewlrCol[1], bewlrCol[2]);

        // Strip enchantments from the replayed copy.
        ItemStack cleanStack = stack.copy();
        cleanStack.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        cleanStack.set(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);

        // fp covers first-person contexts only and picks the projection. heldLocalFp also covers
        // third-person hand draws in first-person camera mode, and it is what the direct replay
        // gets as noDepth.
        boolean fp = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;

        // Iris deferred-outline mode: defer as silhouettes (see DeferredSilhouette).
        if (IrisCompat.useDeferredOutline()) {
            // Model-view times the current pose, copied into a new matrix so later pushes on
            // poseStack do not change the deferred entry.
            Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrixCopy()).mul(poseStack.last().pose());
            // Projection of the first-person arm, else the world camera's (as CaptureCollector does).
            Matrix4f proj = fp ? ParticleItemMatrix.handProj : FrameCamera.get();
            // With no projection nothing is deferred, and the frame is not marked rendered.
            if (proj == null) return;
            // Copied because the deferred entry outlives this call, while the source matrix is
            // shared and may change before the flush.
            proj = new Matrix4f(proj);
            DeferredSilhouette.addBewlr(renderer, cleanStack, context, modelView, proj,
                    packedLight, packedOverlay, fp, bewlrCol[0], bewlrCol[1], bewlrCol[2]);
            OutlineCompositor.markRendered();
            return;
        }

        // If unwrap returns no collector, nothing is replayed and the frame is not marked.
        SubmitNodeCollector bs = IrisCompat.unwrap(buffer);
        if (bs == null) return;

        // First silhouette of the frame: clear the target once (see DeferredSilhouette's flush).
        if (!OutlineCompositor.wasMarkedThisFrame()) {
            OutlineFramebuffer.get().clear();
            OutlineCompositor.rbSilhouetteClearedThisFrame = true;
        }

        replay(bs, renderer, cleanStack, context, poseStack, packedLight, packedOverlay, heldLocalFp,
                bewlrCol[0], bewlrCol[1], bewlrCol[2]);
        OutlineCompositor.markRendered();
    }

    /**
     * Runs the renderer once through the silhouette wrapper, into {@code bs},
     * and records the first body texture for ChameleonColor.
     */
    public static void replay(SubmitNodeCollector bs, ItemReplay renderer, ItemStack stack,
                               ItemDisplayContext context, PoseStack ps, int light, int overlay, boolean noDepth,
                               float colR, float colG, float colB) {
        // The silhouette render types carry no colour: the composite draws the ring in the active colour.
        OutlineCompositor.setActiveColor(colR, colG, colB);
        // A fresh wrapper per call, so the channel alternation, bodyAccepted and lastTexture
        // restart for each item.
        AlternatingSolidBufferSource wrapped = new AlternatingSolidBufferSource(noDepth);
        // Reset in finally, so a renderer that throws cannot leave capturing set.
        capturing = true;
        try {
            renderer.render(stack, context, ps, new CaptureCollector(bs, wrapped), light, overlay);
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: BEWLR silhouette render failed ({}): {}",
                    stack.getItem(), t.toString());
        } finally {
            capturing = false;
        }
        // Recorded even after a failed render, if a textured pass was accepted before it threw.
        if (wrapped.lastTexture != null) {
            ChameleonColor.recordBewlrTexture(stack.getItem(), wrapped.lastTexture);
        }
    }

    /**
     * Substitution handed to the {@link CaptureCollector} wrapping the real
     * collector: redirects body passes into the
     * {@link SilhouetteRenderType} solid channels, alternating between the
     * normal and aux channel per accepted pass. Non-body passes are dropped
     * (null); non-ENTITY or non-quad formats are dropped unless
     * {@link FormatAdapter} supports the mode (the collector then adapts the
     * custom geometry they carry).
     */
    private static final class AlternatingSolidBufferSource implements Function<RenderType, RenderType> {
        /**
         * All state is per instance and lives for one replay.
         */
        private final boolean noDepth;
        private boolean useAux = false;
        /** Texture of the first accepted textured body pass. */
        Identifier lastTexture = null;

        AlternatingSolidBufferSource(boolean noDepth) {
            this.noDepth = noDepth;
        }

        // Once any body pass has been accepted, further untextured body passes
        // are dropped; textured ones are always accepted.
        private boolean bodyAccepted = false;

        @Override
        public RenderType apply(RenderType requested) {
            // Anything other than ENTITY-format quads needs adapting. Those passes are kept only
            // if FormatAdapter handles their topology.
            boolean rbAdapt = requested.format() != DefaultVertexFormat.ENTITY
                    || requested.primitiveTopology() != PrimitiveTopology.QUADS;
            if (rbAdapt && !FormatAdapter.supports(requested.primitiveTopology())) {
                return null;
            }
            // Not a body pass (e.g. glint): drop it.
            if (!RenderTypeTexture.isBodyPass(requested)) return null;
            net.minecraft.resources.Identifier tex = RenderTypeTexture.extract(requested);
            // Untextured passes are kept only until the first body pass has been accepted.
            // Textured ones are never dropped here.
            if (tex == null && bodyAccepted) return null;
            bodyAccepted = true;
            // Flipped before the target is picked, so accepted passes 1, 2 and 3 go to aux, normal
            // and aux.
            useAux = !useAux;
            RenderType target;
            if (tex != null) {
                // Despite the name, this keeps the first textured pass's texture, not the last.
                if (lastTexture == null) lastTexture = tex;
                // Textured passes keep their texture in the silhouette channel.
                target = SilhouetteRenderType.solidTextured(tex, noDepth, useAux);
            } else if (noDepth) {
                target = useAux ? SilhouetteRenderType.SILHOUETTE_SOLID_AUX_NO_DEPTH
                                : SilhouetteRenderType.SILHOUETTE_SOLID_NO_DEPTH;
            } else {
                target = useAux ? SilhouetteRenderType.SILHOUETTE_SOLID_AUX
                                : SilhouetteRenderType.SILHOUETTE_SOLID;
            }
            return target;
        }
    }

}
