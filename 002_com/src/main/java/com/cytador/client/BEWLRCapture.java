package com.cytador.client;

import com.mojang.blaze3d.systems.RenderSystem;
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
import com.cytador.client.fb.OutlineFramebuffer;
import com.cytador.client.particle.ParticleItemMatrix;
import com.cytador.geom.Occupancy;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5498;
import net.minecraft.class_811;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

import org.joml.Matrix4f;

/**
 * Captures items drawn by a built-in item renderer (BEWLR) and either emits a contour
 * (contour mode) or replays them into the outline framebuffer as a solid-colour
 * silhouette for the 2D ring.
 */
public final class BEWLRCapture {

    /** True while the renderer is being replayed into the silhouette buffers. */
    public static volatile boolean capturing = false;
    /** True when the current {@link #doCapture} was started from the call-site hook. */
    public static volatile boolean fromCallSite = false;

    private BEWLRCapture() {}

    // ─── Entry points ─────────────────────────────────────────────────────────

    /**
     * Full pipeline using caller-provided matrix + buffer.
     */
    public static void doCapture(ItemReplay renderer, class_1799 stack,
                                 class_811 context, class_4587 poseStack,
                                 class_4597 buffer, int packedLight, int packedOverlay) {
        if (stack.method_7960()) return;
        if (!OutlineConfig.enabled) return;
        if (PlayerMaskRenderer.maskItemPass) return;

        // Only capture under a perspective projection; without a projection, or under an
        // orthographic one (m33 near 1), nothing is captured.
        Matrix4f rbProj = RenderSystem.getProjectionMatrix();
        // A perspective projection has m33 of 0 and an orthographic one has m33 of 1, so the 0.5
        // threshold separates the two.
        if (rbProj == null || Math.abs(rbProj.m33()) >= 0.5f) return;

        if (!OutlineTargets.shouldOutline(stack)) return;
        if (ContourCompat.skipOutline(stack)) return;
        if (!OutlineTargets.contextAllowed(context)) return;

        // Any context outside these six returns here, even if contextAllowed accepted it.
        if (context != class_811.field_4322 && context != class_811.field_4321
                && context != class_811.field_4320 && context != class_811.field_4323
                && context != class_811.field_4318 && context != class_811.field_4319) return;

        var mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        // First-person contexts always count as the local player's held item. Third-person
        // contexts only count while the camera is in first person and the stack belongs to
        // the local player's hands (or the hand pass is running / no entity is being drawn).
        boolean heldLocalFp = context == class_811.field_4322 || context == class_811.field_4321
                || (context == class_811.field_4320 || context == class_811.field_4323)
                && mc.field_1724 != null
                && mc.field_1690.method_31044() == class_5498.field_26664
                && (HandRenderPass.active
                    || CurrentRenderEntity.get() == null
                    || stack == mc.field_1724.method_6047()
                    || stack == mc.field_1724.method_6079()
                    || class_1799.method_31577(stack, mc.field_1724.method_6047())
                    || class_1799.method_31577(stack, mc.field_1724.method_6079()));

        // Occlusion gate: skip items behind an opaque block.
        if (!heldLocalFp) {
            boolean shouldRaycast = false;
            if (context == class_811.field_4318 || context == class_811.field_4319) {
                shouldRaycast = true; // ground / fixed items
            } else if (context == class_811.field_4323 || context == class_811.field_4320) {
                // Third-person: only items held by another entity.
                class_1297 renderingEntity = CurrentRenderEntity.get();
                if (renderingEntity != null && renderingEntity != mc.field_1724) shouldRaycast = true;
            }
            // Held items of the local player in first person are never raycast, so they are never
            // hidden by blocks.
            if (shouldRaycast && BlockOcclusion.isOccluded(poseStack)) return;
        }

        // Trace the held item's quads once and share them with the particle matrix.
        List<Occupancy.Quad> rbQuadsRunes = null;
        // Quads are traced and stored for the particle matrix whatever the outline style, so
        // contour mode below can reuse them instead of tracing twice.
        if (heldLocalFp
                && BewlrGeometry.isTraceable(renderer)
                && !ContourCompat.ringOnly(stack)) {
            rbQuadsRunes = BewlrGeometry.of(renderer, stack, context);
            // Everything but the first-person left hand is recorded as the main hand.
            boolean rbPrincipale = context != class_811.field_4321;
            if (rbPrincipale) {
                ParticleItemMatrix.mainHandQuads     = rbQuadsRunes;
                ParticleItemMatrix.mainHandQuadsItem = stack.method_7909();
            } else {
                ParticleItemMatrix.offHandQuads      = rbQuadsRunes;
                ParticleItemMatrix.offHandQuadsItem  = stack.method_7909();
            }
        }

        // ── Contour mode ──────────────────────────────────────────────────────
        if (OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.CONTOUR
                && BewlrGeometry.isTraceable(renderer)
                && !ContourCompat.ringOnly(stack)) {
            // An item that is too far away returns here, before the ring, so it gets neither a
            // contour nor a ring.
            if (ContourEmit.tooFar(poseStack.method_23760())) return;

            // Reuse quads already traced above for held items; trace the others here.
            var rbQuads = rbQuadsRunes != null ? rbQuadsRunes
                    : BewlrGeometry.of(renderer, stack, context);
            var contour = ItemContour.get(rbQuads, OutlineConfig.contourThickness);
            if (contour != null) {
                float[] contourCol = OutlineColor.forBewlr(stack);
                ContourEmit.emit(contour, poseStack.method_23760(), buffer, heldLocalFp,
                        new ContourHandPass.Replay(stack, null, renderer, context),
                        packedLight, packedOverlay,
                        contourCol[0], contourCol[1], contourCol[2]);
                return; // contour captured — skip the 2D ring below
            }
            // No contour — fall through to the 2D ring.
        }

        // ── 2D ring replay ───────────────────────────────────────────────────
        if (!OutlineConfig.ringEnabled) return;
        if (OutlineFramebuffer.get() == null) return;

        // Set the ring colour from the item's outline colour.
        float[] bewlrCol = OutlineColor.forBewlr(stack);
        // Setting the colour before the deferred branch means both the deferred and immediate
        // paths use it.
        OutlineCompositor.setActiveColor(bewlrCol[0], bewlrCol[1], bewlrCol[2]);

        // Clear the enchantment components on a copy before replaying it.
        var cleanStack = stack.method_7972();
        // Both components are set on the copy only, so the caller's stack is left as it was.
        cleanStack.method_57379(class_9334.field_49633, class_9304.field_49385);
        cleanStack.method_57379(class_9334.field_49643, class_9304.field_49385);

        boolean fp = context == class_811.field_4322 || context == class_811.field_4321;
        if (IrisCompat.useDeferredOutline()) {
            // Deferred outline: record the silhouette for later replay instead of drawing it now.
            var modelView = new Matrix4f(RenderSystem.getModelViewMatrix())
                    .mul(poseStack.method_23760().method_23761());
            var proj = new Matrix4f(RenderSystem.getProjectionMatrix());
            DeferredSilhouette.addBewlr(renderer, cleanStack, context, modelView, proj, packedLight,
                    packedOverlay, fp, bewlrCol[0], bewlrCol[1], bewlrCol[2]);
            // The deferred path marks the frame as rendered too, even though nothing has been
            // drawn yet.
            OutlineCompositor.markRendered();
            return;
        }
        // Unwrap to the underlying immediate buffer source; skip if it cannot be obtained.
        var bs = IrisCompat.unwrap(buffer);
        if (bs == null) return;
        // Only the first replay in a frame clears and binds the outline framebuffer, so
        // silhouettes drawn earlier in the frame are kept.
        if (!OutlineCompositor.wasMarkedThisFrame()) {
            OutlineFramebuffer.get().clearAndBind();
            mc.method_1522().method_1235(false);
        }
        // heldLocalFp is passed as noDepth, so held local first-person items get the no-depth
        // silhouette types.
        replay(bs, renderer, cleanStack, context, poseStack,
                packedLight, packedOverlay, heldLocalFp,
                bewlrCol[0], bewlrCol[1], bewlrCol[2]);
        OutlineCompositor.markRendered();
    }

    // ─── Core replay ─────────────────────────────────────────────────────────

    public static void replay(class_4597.class_4598 bs, ItemReplay renderer, class_1799 stack,
                              class_811 context, class_4587 ps,
                              int light, int overlay, boolean noDepth
                              , float colR, float colG, float colB) {
        // Set the SolidColor uniform of both silhouette programs to this item's RGB.
        setSolidColor(OutlineShaders.silhouetteSolidProg(), colR, colG, colB);
        setSolidColor(OutlineShaders.silhouetteSolidCutoutProg(), colR, colG, colB);
        var wrapped = new AlternatingSolidBufferSource(bs, noDepth);
        // The flag is true only while the renderer runs; finally resets it even when rendering
        // throws.
        capturing = true;
        try {
            // Failures are logged and swallowed, so flush still draws whatever passes were
            // buffered before the error.
            renderer.render(stack, context, ps, wrapped, light, overlay);
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: BEWLR silhouette render failed ({}): {}",
                    stack.method_7909(), t.toString());
        } finally {
            capturing = false;
        }
        // Flushing happens after capturing is cleared and draws each used render type once, in
        // first-use order.
        wrapped.flush();
        // Only a replay that routed at least one textured body pass records a chameleon texture.
        if (wrapped.lastTexture != null) {
            ChameleonColor.recordBewlrTexture(
                    stack.method_7909(), wrapped.lastTexture);
        }
    }

    private static void setSolidColor(OutlineProgram p, float r, float g, float b) {
        p.set("SolidColor", r, g, b);
    }

    // ─── Silhouette BufferSource ──────────────────────────────────────────────

    /**
     * {@link class_4597} wrapper that reroutes the item's body passes to silhouette
     * render types, alternating between the main and aux variants.
     */
    private static final class AlternatingSolidBufferSource implements class_4597 {
        private final class_4597.class_4598 bs;
        private final boolean noDepth;
        private boolean useAux = false;
        /**
         * LinkedHashSet drops repeated types and keeps the order of first use, so each target is
         * flushed once.
         */
        final Set<class_1921> usedTypes = new LinkedHashSet<>();
        /** First body-pass texture encountered; used for the chameleon tint. */
        class_2960 lastTexture = null;

        AlternatingSolidBufferSource(class_4597.class_4598 bs, boolean noDepth) { this.bs = bs; this.noDepth = noDepth; }

        /**
         * True once a body pass has been routed. Later untextured body passes
         * become {@link NoOpVertexConsumer}.
         */
        private boolean bodyAccepted = false;

        @Override
        public class_4588 getBuffer(class_1921 requested) {
            // Passes with another vertex format or draw mode go through FormatAdapter;
            // drop those whose mode it cannot handle.
            boolean rbAdapt = requested.method_23031() != class_290.field_1580
                    || requested.method_23033() != class_293.class_5596.field_27382;
            // Vertices for a draw mode FormatAdapter cannot convert are discarded.
            if (rbAdapt && !FormatAdapter.supports(requested.method_23033())) {
                return new NoOpVertexConsumer();
            }
            if (!RenderTypeTexture.isBodyPass(requested)) return new NoOpVertexConsumer();
            // Only the first untextured body pass is kept.
            class_2960 tex = RenderTypeTexture.extract(requested);
            // Any accepted body pass, textured or not, sets bodyAccepted, so an untextured pass
            // after a textured one is dropped as well.
            if (tex == null && bodyAccepted) return new NoOpVertexConsumer();
            bodyAccepted = true;
            // useAux flips on every accepted pass and starts false, so passes 1, 2 and 3 go to
            // aux, main and aux.
            useAux = !useAux;
            class_1921 target;
            if (tex != null) {
                // Despite its name, lastTexture keeps the first texture; later textures do not
                // replace it.
                if (lastTexture == null) lastTexture = tex;
                target = SilhouetteRenderType.solidTextured(tex, noDepth, useAux);
            }
            else if (noDepth) target = useAux ? SilhouetteRenderType.SILHOUETTE_SOLID_AUX_NO_DEPTH
                                     : SilhouetteRenderType.SILHOUETTE_SOLID_NO_DEPTH;
            else target = useAux ? SilhouetteRenderType.SILHOUETTE_SOLID_AUX : SilhouetteRenderType.SILHOUETTE_SOLID;
            usedTypes.add(target);
            class_4588 rbOut = bs.getBuffer(target);
            // When the format or mode differs, the silhouette buffer is wrapped so that the
            // requested layout is converted.
            return rbAdapt ? new FormatAdapter(rbOut, requested.method_23033()) : rbOut;
        }

        void flush() {
            for (var t : usedTypes) {
                bs.method_22994(t);
            }
        }
    }
}
