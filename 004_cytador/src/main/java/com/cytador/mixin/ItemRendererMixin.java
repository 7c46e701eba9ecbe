package com.cytador.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.CytaDor;
import com.cytador.client.CurrentRenderEntity;
import com.cytador.client.DeferredSilhouette;
import com.cytador.client.IrisCompat;
import com.cytador.client.OutlineColor;
import com.cytador.client.OutlineCompositor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineFramebuffer;
import com.cytador.client.OutlineTargets;
import com.cytador.client.ParticleItemMatrix;
import com.cytador.client.PlayerMaskRenderer;
import com.cytador.client.PunchyCompat;
import com.cytador.client.SilhouetteRenderType;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two jobs:
 * <ol>
 *   <li><b>Capture</b> each held item's model-from-EYE matrix into
 *       {@link ParticleItemMatrix} so our enchant particles follow the drawn item pose.</li>
 *   <li><b>Outline</b> (when enabled): draw the item silhouette via {@link SilhouetteRenderType},
 *       or queue it to {@link DeferredSilhouette} when a shader pack is active. The normal draw is
 *       only cancelled during the player mask passes.</li>
 * </ol>
 */
@Mixin(ItemRenderer.class)
public abstract class ItemRendererMixin {

    /**
     * Shared by every call, so it is reseeded before each getQuads call to keep quad selection
     * deterministic.
     */
    private static final RandomSource RBO_RANDOM = RandomSource.create();

    // Quad-shuffle seed, matching vanilla's item quad seed.
    private static final long RBO_QUAD_SEED = 42L;

    /**
     * Cached because Direction.values() returns a new array on every call.
     */
    private static final Direction[] RBO_DIRECTIONS = Direction.values();

    /** True when drawing through a perspective projection, false for an orthographic
     *  projection (projection m33 == 1) or when no projection is set. */
    private static boolean cytador$isPerspectiveProj() {
        Matrix4f p = RenderSystem.getProjectionMatrix();
        // With no projection set, the caller treats the render as non-perspective, so no outline
        // is drawn.
        if (p == null) return false;
        // Orthographic projections have m33 == 1 and perspective ones have m33 == 0, so 0.5
        // separates the two.
        return Math.abs(p.m33()) < 0.5f;
    }

    /**
     * Capture a builtin-model (BEWLR) held item's model-from-EYE matrix into {@link ParticleItemMatrix}.
     *
     * <p>Capture gate:
     * <ul>
     *   <li>first-person right/left hand contexts always;
     *   <li>third-person hand contexts only for the local first-person held item under a perspective
     *       projection, and only when Punchy is not active;
     *   <li>with Punchy active, the item pose and raw model-view matrix are stored separately when the
     *       item is held in first person.
     * </ul>
     */
    private static void cytador$captureHeldMatrixBewlr(ItemStack stack, ItemDisplayContext context,
            boolean leftHand, PoseStack poseStack, BakedModel model, boolean localFpHeld) {
        if (!OutlineConfig.enchantParticles) return;
        boolean ctxRight = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        boolean ctxLeft = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        if (!ctxRight && !ctxLeft) return;
        // This runs at HEAD, before vanilla applies its own transform, so the pose must be
        // restored; the finally block pops it even if a call throws.
        poseStack.pushPose();
        try {
            model.applyTransform(context, poseStack, leftHand);
            // Re-centres the unit model cube around the origin so the captured matrix matches the
            // drawn item.
            poseStack.translate(-0.5f, -0.5f, -0.5f);
            // A copy, so the stored matrix is not the live render-system instance.
            Matrix4f mv = new Matrix4f(RenderSystem.getModelViewMatrix());
            Matrix4f modelEye = new Matrix4f(mv).mul(poseStack.last().pose());
            // Projection in effect for this item render, kept alongside the captured matrices.
            ParticleItemMatrix.handProj = new Matrix4f(RenderSystem.getProjectionMatrix());
            // First-person hand contexts always pass; third-person hand contexts pass only for the
            // local first-person held item.
            boolean captureMatrix = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                    || (localFpHeld && cytador$isPerspectiveProj() && !PunchyCompat.isActive());
            if (captureMatrix) {
                // Only hand contexts reach here, so anything not right-handed is the off hand.
                if (ctxRight) ParticleItemMatrix.mainHand = modelEye;
                else ParticleItemMatrix.offHand = modelEye;
            }
            if (PunchyCompat.isActive()) {
                Minecraft mc = Minecraft.getInstance();
                // Matches any stack with the same item and components, not only the exact instance
                // in the hand.
                boolean punchyHeld = mc.player != null
                        && mc.options.getCameraType() == CameraType.FIRST_PERSON
                        && (ItemStack.isSameItemSameComponents(stack, mc.player.getMainHandItem())
                        || ItemStack.isSameItemSameComponents(stack, mc.player.getOffhandItem()));
                if (punchyHeld) {
                    if (ctxRight) { ParticleItemMatrix.punchyMainPose = modelEye; ParticleItemMatrix.punchyMainMV = mv; }
                    else { ParticleItemMatrix.punchyOffPose = modelEye; ParticleItemMatrix.punchyOffMV = mv; }
                }
            }
        } finally {
            poseStack.popPose();
        }
    }

    @Inject(
        method = "render(Lnet/minecraft/world/item/ItemStack;" +
                   "Lnet/minecraft/world/item/ItemDisplayContext;" +
                   "Z" +
                   "Lcom/mojang/blaze3d/vertex/PoseStack;" +
                   "Lnet/minecraft/client/renderer/MultiBufferSource;" +
                   "II" +
                   "Lnet/minecraft/client/resources/model/BakedModel;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void cytador$captureSilhouette(
            ItemStack stack,
            ItemDisplayContext context,
            boolean leftHand,
            PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource buffer,
            int packedLight,
            int packedOverlay,
            net.minecraft.client.resources.model.BakedModel model,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci
    ) {
        // Empty stacks draw nothing, so there is neither an outline nor a capture.
        if (stack.isEmpty()) return;
        // Master toggle gates everything below, including the held-item particle capture.
        if (!OutlineConfig.enabled) return;

        // Local-player FIRST_PERSON held item. Resolved ONCE here (used in several branches below).
        Minecraft rbMc = Minecraft.getInstance();
        // Identity comparison: only the exact stack instances held by the player count, not equal
        // copies.
        boolean cytador$localFpHeld = rbMc.player != null
                && rbMc.options.getCameraType() == CameraType.FIRST_PERSON
                && (stack == rbMc.player.getMainHandItem() || stack == rbMc.player.getOffhandItem());

        // Player mask item pass: skip the normal draw of outlined and builtin-renderer items.
        if (PlayerMaskRenderer.maskItemPass) {
            // Only outlined and builtin-renderer items are cancelled in the mask pass; the return
            // keeps all outline work out of that pass either way.
            if (OutlineTargets.shouldOutline(stack) || model.isCustomRenderer()) {
                ci.cancel();
            }
            return;
        }
        // The capture pass suppresses every item draw.
        if (PlayerMaskRenderer.captureActive) { ci.cancel(); return; }

        boolean cytador$occOnly = false;
        if (!OutlineTargets.shouldOutline(stack)) {
            // Not an outline target. One carve-out: held by the local player in first person +
            // occlusion enabled + an Iris pack active → render as an OCCLUDER-ONLY silhouette.
            // Otherwise bail.
            if (!(IrisCompat.isShaderPackActive() && cytador$localFpHeld
                    && OutlineConfig.mobBodyOcclusion))
                return;
            // Set only while a shader pack is active, which also selects the deferred path below,
            // so it always ends in addFpOccluder.
            cytador$occOnly = true;
        }

        // Only trigger for held-item, ground and fixed contexts
        if (context != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                && context != ItemDisplayContext.GROUND
                && context != ItemDisplayContext.FIXED
        ) return;

        // Builtin-model (BEWLR) items return before the silhouette path below, so capture their
        // held-item matrix here.
        if (model.isCustomRenderer()) {
            // Runs before the perspective check, so builtin items still feed particle matrices
            // under its own gate.
            cytador$captureHeldMatrixBewlr(stack, context, leftHand, poseStack, model, cytador$localFpHeld);
        }

        // Only outline under a perspective projection.
        if (!cytador$isPerspectiveProj()) return;

        // Skip builtin-renderer items.
        if (model.isCustomRenderer()) return;

        // Skip if no world is loaded
        if (Minecraft.getInstance().level == null) return;

        // With a shader pack active, skip items hidden behind blocks
        if (IrisCompat.isShaderPackActive()) {
            // Check for obstructions only in specific contexts
            boolean shouldRaycast = false;

            // The local player's own third-person items are not raycast.
            if (context == ItemDisplayContext.GROUND || context == ItemDisplayContext.FIXED) {
                // Ground items and item frames: always check
                shouldRaycast = true;
            } else if (context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                    || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
                Entity renderingEntity = CurrentRenderEntity.get();
                // Items held by entities other than the local player: check
                if (renderingEntity != null && renderingEntity != Minecraft.getInstance().player) {
                    shouldRaycast = true;
                }
            }

            if (shouldRaycast) {
                // An occluded item returns before markRendered, so it does not count as this
                // frame's first marked item.
                if (cytador$isOccludedByBlock(poseStack)) return;
            }
        }

        // No FBO (e.g. resize in progress) → skip
        if (OutlineFramebuffer.get() == null) return;

        // Shader pack active → queue the silhouette to DeferredSilhouette; otherwise draw it now
        // into the outline FBO.
        boolean cytador$deferred = IrisCompat.isShaderPackActive();

        MultiBufferSource.BufferSource bufferSource = null;
        if (!cytador$deferred) {
            // Unwrap the buffer source wrapper. Null → skip.
            bufferSource = IrisCompat.unwrap(buffer);
            // Returning here happens before any framebuffer state is changed.
            if (bufferSource == null) return;
            // First marked item of the frame: clear and bind the outline FBO, then rebind the main target.
            if (!OutlineCompositor.wasMarkedThisFrame()) {
                // The outline FBO is cleared once per frame, on the first outlined item only.
                OutlineFramebuffer.get().clearAndBind();
                // Restores the main target so the vanilla item draw that follows still lands in
                // it. The false argument leaves the viewport unchanged.
                Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
            }
        }

        // Resolve the item's outline colour and set it as the active colour for the draw below.
        float[] cytador$col = OutlineColor.forItem(stack, model);
        // The colour array is read as RGB in indices 0 to 2.
        float cytador$colR = cytador$col[0], cytador$colG = cytador$col[1], cytador$colB = cytador$col[2];
        OutlineCompositor.setActiveColor(cytador$colR, cytador$colG, cytador$colB);

        // Silhouette scale shrinks with camera distance: 2 / distance (distance floored at 0.5),
        // clamped to [0.05, 1].
        Matrix4f poseMatrix = poseStack.last().pose();
        // The pose translation is the item origin relative to the camera.
        float dx = poseMatrix.m30(), dy = poseMatrix.m31(), dz = poseMatrix.m32();
        float distance = (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
        float rawScale = 2.0f / Math.max(0.5f, distance);
        // Examples: distance 4 gives 0.5. Distance 1 gives 2, clamped to 1. Distance 0.2 is
        // floored to 0.5, giving 4, clamped to 1. Distance 50 gives 0.04, raised to 0.05.
        float itemScale = Math.max(0.05f, Math.min(1.0f, rawScale));

        // Given a value up front so the endBatch after the try block has a render type even if an
        // exception skips the assignment.
        RenderType cytador$inlineRt = SilhouetteRenderType.SILHOUETTE;
        // Popped in finally so the vanilla draw after this injection sees an unchanged pose.
        poseStack.pushPose();
        try {
            // The returned model is the one whose quads are drawn or queued.
            BakedModel actualModel = model.applyTransform(context, poseStack, leftHand);
            poseStack.translate(-0.5f, -0.5f, -0.5f);

            PoseStack.Pose pose = poseStack.last();

            boolean cytador$ctxRight = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            boolean cytador$ctxLeft = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                    || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;

            // Capture the held item's model-from-EYE matrix. GATE: FP right/left hand ALWAYS;
            // other hand contexts only for the local FP held item under a perspective projection,
            // and only when Punchy isn't active.
            boolean cytador$captureMatrix =
                    context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                            || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                            || (cytador$localFpHeld && (cytador$ctxRight || cytador$ctxLeft)
                                && cytador$isPerspectiveProj()
                                && !PunchyCompat.isActive());
            // Only hand contexts can pass this gate, so anything not right-handed is the off hand.
            if (OutlineConfig.enchantParticles && cytador$captureMatrix) {
                Matrix4f m = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose());
                if (cytador$ctxRight) ParticleItemMatrix.mainHand = m;
                else ParticleItemMatrix.offHand = m;
            }

            // Punchy active: store the item pose and the raw model-view matrix for the item
            // held in first person.
            if (OutlineConfig.enchantParticles
                    && (cytador$ctxRight || cytador$ctxLeft)
                    && PunchyCompat.isActive()) {
                Minecraft rbMc2 = Minecraft.getInstance();
                boolean rbPunchyHeld = rbMc2.player != null
                    && rbMc2.options.getCameraType() == CameraType.FIRST_PERSON
                    && (ItemStack.isSameItemSameComponents(stack, rbMc2.player.getMainHandItem())
                     || ItemStack.isSameItemSameComponents(stack, rbMc2.player.getOffhandItem()));
                if (rbPunchyHeld) {
                    Matrix4f rbMv = new Matrix4f(RenderSystem.getModelViewMatrix());
                    Matrix4f rbPose = new Matrix4f(rbMv).mul(pose.pose());
                    if (cytador$ctxRight) {
                        ParticleItemMatrix.punchyMainPose = rbPose;
                        ParticleItemMatrix.punchyMainMV = rbMv;
                    } else {
                        ParticleItemMatrix.punchyOffPose = rbPose;
                        ParticleItemMatrix.punchyOffMV = rbMv;
                    }
                }
            }

            // Both the deferred and inline branches use the transformed pose plus the current
            // model-view and projection.
            if (cytador$deferred) {
                // Shader pack is active → defer the draw to DeferredSilhouette.
                Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose());
                Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
                if (cytador$occOnly)
                    DeferredSilhouette.addFpOccluder(actualModel, modelView, proj, itemScale, packedLight);
                else DeferredSilhouette.add(actualModel, modelView, proj, itemScale, packedLight,
                        cytador$localFpHeld, cytador$colR, cytador$colG, cytador$colB);
            } else {
                // No shader pack → draw now via SILHOUETTE/SILHOUETTE_NO_DEPTH + our own batch flush.
                // Local first-person held items use the no-depth variant.
                boolean cytador$fpInline = cytador$localFpHeld;
                cytador$inlineRt = cytador$fpInline ? SilhouetteRenderType.SILHOUETTE_NO_DEPTH
                                                        : SilhouetteRenderType.SILHOUETTE;
                VertexConsumer vc = bufferSource.getBuffer(cytador$inlineRt);
                cytador$emit(actualModel, pose, vc, itemScale, packedLight, cytador$colR, cytador$colG, cytador$colB);

                // Also queue the same geometry to DeferredSilhouette.
                Matrix4f cytador$mvOcc = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose());
                Matrix4f cytador$projOcc = new Matrix4f(RenderSystem.getProjectionMatrix());
                DeferredSilhouette.add(actualModel, cytador$mvOcc, cytador$projOcc, itemScale,
                        packedLight, cytador$fpInline, cytador$colR, cytador$colG, cytador$colB);
            }

        } catch (Throwable t) {
            CytaDor.LOGGER.warn(
                "AS-Outline: silhouette render failed ({}): {}",
                stack.getItem(),
                t.toString()
            );
        } finally {
            poseStack.popPose();
        }

        // Flush only the silhouette batch
        if (!cytador$deferred) bufferSource.endBatch(cytador$inlineRt);

        // Runs even after a failed emit, so later items in the frame skip the FBO clear above.
        OutlineCompositor.markRendered();
    }

    private static void cytador$emit(
            BakedModel model,
            PoseStack.Pose pose,
            VertexConsumer vc,
            float scale,
            int packedLight,
            float colR, float colG, float colB
    ) {
        // Mirrors vanilla quad gathering: each face direction first, then the unculled (null)
        // quads.
        for (Direction dir : RBO_DIRECTIONS) {
            // Reseeded per direction so each getQuads call sees the same random sequence as
            // vanilla.
            RBO_RANDOM.setSeed(RBO_QUAD_SEED);
            List<BakedQuad> quads = model.getQuads(null, dir, RBO_RANDOM);
            for (BakedQuad quad : quads) {
                vc.putBulkData(pose, quad,
                    colR, colG, colB, scale,
                    packedLight, OverlayTexture.NO_OVERLAY);
            }
        }
        RBO_RANDOM.setSeed(RBO_QUAD_SEED);
        List<BakedQuad> generalQuads = model.getQuads(null, null, RBO_RANDOM);
        for (BakedQuad quad : generalQuads) {
            vc.putBulkData(pose, quad,
                colR, colG, colB, scale,
                packedLight, OverlayTexture.NO_OVERLAY);
        }
    }

    private static boolean cytador$isOccludedByBlock(PoseStack poseStack) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;

        Camera camera = mc.gameRenderer.getMainCamera();
        if (camera == null) return false;

        Entity entity = CurrentRenderEntity.get();
        Vec3 itemPos;
        if (entity != null) {
            // Example: a player 1.8 tall is sampled at 1.53 above the feet; other entities are
            // sampled at mid-height.
            double yFactor = (entity instanceof Player) ? 0.85 : 0.5;
            itemPos = entity.position().add(0, entity.getBbHeight() * yFactor, 0);
        } else {
            // No rendering entity: derive the position from the camera-relative PoseStack
            Matrix4f m = poseStack.last().pose();
            // The translation is relative to the camera, so adding the camera position gives the
            // world position.
            Vector3f offset = new Vector3f(m.m30(), m.m31(), m.m32());
            itemPos = camera.getPosition().add(offset.x, offset.y, offset.z);
        }

        Vec3 camPos = camera.getPosition();

        // Uses visual block shapes and ignores fluids, so water never hides an item.
        ClipContext ctx = new ClipContext(
            camPos,
            itemPos,
            ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE,
            CollisionContext.empty()
        );

        BlockHitResult hit = mc.level.clip(ctx);
        if (hit.getType() == HitResult.Type.MISS) return false;

        double dItem = itemPos.distanceTo(camPos);
        double dHit = hit.getLocation().distanceTo(camPos);

        // There is a 0.5 margin so blocks right at the item don't count. With the item at 10, a
        // hit at 9.6 is not occluded, but a hit at 9.4 is.
        return dHit < dItem - 0.5;
    }

}
