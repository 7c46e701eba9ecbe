package com.cytador.client;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.CytaDor;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.fb.DebugSilhouetteFramebuffer;
import com.cytador.client.fb.DenoisedSilhouetteFramebuffer;
import com.cytador.client.fb.HandParticleFramebuffer;
import com.cytador.client.fb.IntermediateFramebuffer;
import com.cytador.client.fb.ItemDepthFramebuffer;
import com.cytador.client.fb.MobBodyMaskFramebuffer;
import com.cytador.client.fb.OutlineFramebuffer;
import com.cytador.client.fb.PlayerMaskFramebuffer;
import com.cytador.client.gl.FrameCamera;
import com.cytador.client.gl.ImmediateBatch;
import com.cytador.client.gl.OutlinePipeline;
import com.cytador.client.gl.OutlinePipelines;
import com.cytador.client.gl.ProjectionScope;
import com.cytador.client.gl.ScreenQuad;
import com.cytador.client.particle.BewlrSpawnMask;
import com.cytador.client.particle.GlowEnchantParticle;
import com.cytador.client.particle.GlowLayers;
import com.cytador.client.particle.HandParticleRenderer;
import com.cytador.client.particle.ParticleGlowCompositor;
import com.cytador.client.particle.ParticleItemMatrix;
import com.cytador.geom.Decisions;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Drives the silhouette capture ({@link #markRendered}) and the screen-space composite passes.
 *
 * <p>The world silhouette is composited first, then the first-person (hand) silhouette on a
 * freshly cleared silhouette target, both onto the current output colour target.
 */
public final class OutlineCompositor {

    private OutlineCompositor() {}

    /** True after the first {@link #markRendered} of the current frame. */
    private static boolean silhouetteRenderedThisFrame = false;
    /** Whether a silhouette was captured in the previous frame; shown in the debug overlay. */
    private static boolean silhouetteCapturedLastFrame = false;
    /** True once a composite has run this frame; reset in {@link #onGuiPre}. */
    private static boolean compositeAppliedThisFrame = false;

    /** True when the composite was already applied this frame. */
    public static boolean compositeDejaFait() { return compositeAppliedThisFrame; }

    public static volatile boolean rbSilhouetteClearedThisFrame = false;
    public static volatile boolean rbMasqueEfface = false;

    // Outline colour used by the composite, and the last item distance.
    private static float activeR = 1.0f, activeG = 0.4f, activeB = 0.9f;
    private static float lastItemDistance = 1.0f;
    private static final float REFERENCE_DISTANCE = 5.0f;

    private static volatile boolean handParticlesPending = false;

    /**
     * Re-renders only the hand-held particles into the hand particle framebuffer, at most once
     * until the next {@link #blitHandParticles()}.
     */
    public static void renderHandParticlesToFb(Camera camera, float partialTick, Lightmap light) {
        OutlineDebug.jalon("J.runes.remplit");

        // Skips until blitHandParticles() clears the flag, so the particles are rendered at most
        // once per blit.
        if (handParticlesPending) {
            com.cytador.client.debug.OutlineDebug.bump("7.runes.dejaFait"); return;
        }
        // Set before the try, so a failed render still leaves the blit pending; the blit then
        // draws whatever reached the cleared target.
        handParticlesPending = true;

        Minecraft mc = Minecraft.getInstance();
        // The glow and hand passes rebind framebuffers. The previous binding is restored in
        // finally, after the Iris state is restored in reverse order of setting.
        int prevFb = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        Object prevPhase = IrisCompat.setPhaseNone();
        boolean prevBypass = IrisCompat.setBypass(true);
        PunchyCompat.isActive();
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        boolean pushed = false;
        try {
            HandParticleFramebuffer hpFb = HandParticleFramebuffer.get();
            hpFb.clear();

            ParticleGlowCompositor.renderGlow(mc, camera, partialTick, light);

            GlowEnchantParticle.renderHandPass = true;
            try {
                HandParticleRenderer.renderWithBorrowed(mc.particleEngine, light, camera, partialTick,
                        GlowLayers.HAND, FrameCamera.collector());
            } finally {
                // Reset in finally, so a throwing renderer cannot leave later particles in hand
                // mode.
                GlowEnchantParticle.renderHandPass = false;
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: hand particle FB render failed: {}", t.toString());
        } finally {
            if (pushed) mvStack.popMatrix();
            IrisCompat.restoreBypass(prevBypass);
            IrisCompat.restorePhase(prevPhase);
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFb);
        }
    }

    /** Builds a rotation-only view matrix (no translation) from the camera's basis vectors. */
    private static Matrix4f buildCameraView(Camera camera) {
        org.joml.Vector3f lk = new org.joml.Vector3f(camera.forwardVector());
        org.joml.Vector3f lf = new org.joml.Vector3f(camera.leftVector());
        org.joml.Vector3f up = new org.joml.Vector3f(camera.upVector());
        org.joml.Matrix4f m = new org.joml.Matrix4f();
        // Rows are right (negated left), up and negated forward, so view space looks down -Z.
        // Inputs must already be camera-relative, since no translation is applied.
        m.m00(-lf.x()); m.m10(-lf.y()); m.m20(-lf.z());
        m.m01( up.x()); m.m11( up.y()); m.m21( up.z());
        m.m02(-lk.x()); m.m12(-lk.y()); m.m22(-lk.z());
        return m;
    }

    /** Q: captures each hand slot's BEWLR silhouette into the spawn mask (per slot, independent). */
    private static void rbCaptureBewlrSpawnMask(OutlineFramebuffer silhouetteFb) {
        com.cytador.client.debug.OutlineDebug.bump("Q.spawnMask.entree");
        if (!OutlineConfig.enchantParticles) { com.cytador.client.debug.OutlineDebug.bump("Q.spawnMask.sortie.particulesOff"); return; }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) { com.cytador.client.debug.OutlineDebug.bump("Q.spawnMask.sortie.vue3e"); return; }
        com.cytador.client.debug.OutlineDebug.bump("Q.spawnMask.poursuit");

        // Both slots are processed on every call, so a slot that stops qualifying has its old mask
        // cleared. With Punchy active, the frozen poses replace the live hand matrices.
        boolean punchy = com.cytador.client.compat.PunchyCompat.isActive();
        rbCaptureHand(silhouetteFb, true,  rbIsBewlrOutlined(mc, mc.player.getMainHandItem()),
                punchy ? ParticleItemMatrix.punchyMainPoseFrozen : ParticleItemMatrix.mainHand);
        rbCaptureHand(silhouetteFb, false, rbIsBewlrOutlined(mc, mc.player.getOffhandItem()),
                punchy ? ParticleItemMatrix.punchyOffPoseFrozen : ParticleItemMatrix.offHand);
    }

    /** Q: one hand slot — capture a BEWLR slot, or clear a leftover one. */
    private static void rbCaptureHand(OutlineFramebuffer silhouetteFb, boolean mainHand, boolean bewlrOutlined, Matrix4f m) {
        // A missing hand matrix clears the slot, as if the item were not outlined.
        if (!bewlrOutlined || m == null) { BewlrSpawnMask.clearSlot(mainHand); return; }
        long rbT0 = PerfProbe.start();
        try {
            // Prefers the last recorded first-person projection and falls back to the particle
            // hand projection.
            Matrix4f rbProj = (DeferredSilhouette.lastFpProj != null) ? DeferredSilhouette.lastFpProj : ParticleItemMatrix.handProj;
            BewlrSpawnMask.capture(silhouetteFb, m, rbProj, mainHand);
        } finally {
            PerfProbe.end(PerfProbe.Slot.SPAWN_MASK, rbT0);
        }
    }

    /** Q: true when {@code stack} is outlined and its model needs deprojection for the spawn mask. */
    private static boolean rbIsBewlrOutlined(Minecraft mc, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (!OutlineTargets.shouldOutline(stack)) return false;
        try {
            List<BakedQuad> model = ItemQuads.quadsOf(stack, ItemDisplayContext.NONE);
            return BewlrSpawnMask.needsDeproject(model);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Marks that at least one silhouette source was drawn this frame. */
    public static void markRendered() {
        silhouetteRenderedThisFrame = true;
    }

    /** Did any silhouette source mark this frame (i.e. {@link #markRendered} fired)? */
    public static boolean wasMarkedThisFrame() { return silhouetteRenderedThisFrame; }

    /** Whether a silhouette was rendered in the previous frame. */
    private static boolean ringUsedLastFrame = true;

    /** True when this frame's ring should run: RING style, or a silhouette was rendered last frame. */
    public static boolean ringPathActive() {
        // ringUsedLastFrame starts true, so the ring path is active on the first frame.
        return OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.RING || ringUsedLastFrame;
    }

    /** Updates the active color used during composite. */
    public static void setActiveColor(float r, float g, float b) {
        activeR = r; activeG = g; activeB = b;
    }

    /** Updates the stored distance-to-camera of the item. */
    public static void setItemDistance(float distance) {
        lastItemDistance = Math.max(0.5f, distance);
    }

    /**
     * Composites the silhouettes onto the output target right away when the deferred (Iris)
     * outline is in use: the world group first, then the hand group on a cleared silhouette target.
     */
    public static void compositeFirstPersonNow() {
        rbOrigine = "iris";
        OutlineDebug.bump("A.mainNow.appel");
        if (!OutlineConfig.enabled) return;
        // Without the deferred outline, the GUI hook composites instead.
        if (!IrisCompat.useDeferredOutline()) { OutlineDebug.bump("A.mainNow.laisseAuGui"); return; }
        if (IrisCompat.useDeferredOutline()) {
            // Masks and item depth are built before any silhouette flush, because the composite
            // samples them (Sampler2, 4 and 5).
            if (IrisCompat.useDeferredOutline()) PlayerMaskRenderer.flushDeferredPlayerMask();
            PlayerMaskRenderer.flushDeferredMobBodies();
            OutlineDebug.jalon("J.consomme.occludeurs");
            if (OutlineDebug.enabled)
                OutlineDebug.bump("E.iris.occludeurs", String.valueOf(DeferredSilhouette.renderFpItemsAsOccluders()));
            DeferredSilhouette.renderWorldItemDepth();
            OutlineDebug.bump("E.iris.occlusionConstruite");
            // Set before flushing, even if nothing draws, so applyCompositeEarly and onGuiPre skip
            // this frame.
            compositeAppliedThisFrame = true;
            boolean rbAny = false;
            // World silhouette first.
            if (DeferredSilhouette.flushWorld()) {
                runRingPasses(OutlineFramebuffer.get(), IntermediateFramebuffer.get(), Minecraft.getInstance(), OutlinePipelines.dilateH(), OutlinePipelines.dilateV(), true);
                // The spawn mask is captured right after each group's ring, while the target holds
                // only that group's silhouette.
                rbCaptureBewlrSpawnMask(OutlineFramebuffer.get());
                rbAny = true;
            }
            // Then the hand, on a freshly cleared silhouette target.
            if (DeferredSilhouette.hasFp()) OutlineFramebuffer.get().clear();
            if (DeferredSilhouette.flushFp()) {
                runRingPasses(OutlineFramebuffer.get(), IntermediateFramebuffer.get(), Minecraft.getInstance(), OutlinePipelines.dilateH(), OutlinePipelines.dilateV(), false);
                rbCaptureBewlrSpawnMask(OutlineFramebuffer.get());
                rbAny = true;
            }
            if (OutlineDebug.enabled) com.cytador.client.debug.OutlineDebug.bump("A.mainNow.deuxPasses", rbAny ? "oui" : "non");
            // Only a drawn group marks the frame. The masks are reset either way.
            if (rbAny) markRendered();
            rbFinDeComposition();
            return;
        }
        if (DeferredSilhouette.flushFp()) {
            OutlineDebug.bump("A.mainNow.dessine");
            runRingPasses(OutlineFramebuffer.get(), IntermediateFramebuffer.get(), Minecraft.getInstance(), OutlinePipelines.dilateH(), OutlinePipelines.dilateV(), false);
            markRendered();
        }
    }
    /** Origine du dernier composite ({@code iris}, {@code finMain}, {@code tot}, {@code gui}, {@code fpSeul}). */
    public static String origine() { return rbOrigine; }
    private static volatile String rbOrigine = "inconnue";

    /** True while {@link #compositeAtLevelStage()} runs. */
    private static volatile boolean rbFromLevelStage;

    /** Level-stage composite trigger; delegates to {@link #applyCompositeEarly()}. */
    public static void compositeAtLevelStage() {
        // Cleared in finally, so a throwing composite cannot leave the flag set.
        rbFromLevelStage = true;
        try {
            applyCompositeEarly();
        } finally {
            rbFromLevelStage = false;
        }
    }

    /** Composites the first-person silhouette only, when the deferred outline is off and a hand silhouette is queued. */
    public static void composerMainMaintenant() {
        if (!OutlineConfig.enabled) return;
        if (IrisCompat.useDeferredOutline()) return;
        // Hand only. Because composerMain is true, runCompositeLogic also resets the masks
        // afterwards.
        if (!DeferredSilhouette.hasFp()) return;
        rbOrigine = "finMain";
        compositeAppliedThisFrame = true;
        com.cytador.client.debug.OutlineDebug.bump("K.composite.lance.finMain");
        runCompositeLogic(false, true);
    }

    /**
     * Composites the world silhouette early, once per frame. Skipped when nothing was marked,
     * when a composite already ran, or in first person with the deferred outline.
     */
    public static void applyCompositeEarly() {
        rbOrigine = "tot";
        OutlineDebug.bump("4.composite.called");
        // An unmarked frame returns before the duplicate check, which leaves onGuiPre to drop the
        // queues.
        if (!silhouetteRenderedThisFrame) {
            OutlineDebug.bump("4.composite.nothingCaptured");
            return;
        }
        OutlineDebug.bump("4.composite.ran");
        if (OutlineDebug.enabled) OutlineDebug.bump("4.composite.color",
                String.format("r=%.2f v=%.2f b=%.2f", activeR, activeG, activeB));
        // Never apply a second composite in the same frame.
        if (compositeAppliedThisFrame) return;
        if (OutlineDebug.enabled) OutlineDebug.bump("K.composite.monde",
                "differe=" + IrisCompat.useDeferredOutline() + ", packActif=" + IrisCompat.isShaderPackActive());
        boolean rbPremierePersonne = Minecraft.getInstance().options.getCameraType().isFirstPerson();
        // Returns without setting the flag. With the deferred outline in first person,
        // compositeFirstPersonNow does the work.
        if (IrisCompat.useDeferredOutline() && rbPremierePersonne) return;
        if (IrisCompat.useDeferredOutline()) OutlineDebug.bump("K.composite.irisVueExterieure");
        compositeAppliedThisFrame = true;
        com.cytador.client.debug.OutlineDebug.bump("K.composite.lance.monde");
        // World only. The masks are kept because composerMain is false, so a later hand composite
        // can still sample them.
        runCompositeLogic(true, false);
    }

    /**
     * Runs before the HUD: composites what was captured this frame if no earlier hook did,
     * otherwise drops the queued silhouettes and masks.
     */
    public static void onGuiPre(GuiGraphicsExtractor guiGraphics, DeltaTracker deltaTracker) {
        // Read before the reset below, so it records whether the frame now ending was marked.
        ringUsedLastFrame = silhouetteRenderedThisFrame;
        if (silhouetteRenderedThisFrame) {
            silhouetteRenderedThisFrame = false;
            silhouetteCapturedLastFrame = true;
            // Nothing has composited this frame, so both groups are composited here.
            if (!compositeAppliedThisFrame) {
                rbOrigine = "gui"; com.cytador.client.debug.OutlineDebug.bump("K.composite.lance.gui");
                runCompositeLogic(true, true);
            }
            compositeAppliedThisFrame = false;
        } else {
            // Nothing was marked, so queued sources and masks are dropped before they can spill
            // into the next frame.
            compositeAppliedThisFrame = false;
            silhouetteCapturedLastFrame = false;
            PlayerMaskRenderer.clearDeferredMobBodies();
            PlayerMaskRenderer.clearDeferredPlayerMask();
            DeferredSilhouette.clear();
            rbFinDeComposition();
        }
    }

    /** Additively blits the hand particles from {@link HandParticleFramebuffer} onto the main colour target. */
    public static void blitHandParticles() {
        com.cytador.client.debug.OutlineDebug.bump("7.blit.called");
        OutlineDebug.jalon("J.runes.blit");
        if (!handParticlesPending) { com.cytador.client.debug.OutlineDebug.bump("7.blit.nothingPending"); return; }
        com.cytador.client.debug.OutlineDebug.bump("7.blit.ran");
        // Cleared before drawing, so a failed blit is not retried and the next render call may
        // refill the target.
        handParticlesPending = false;

        Minecraft mc = Minecraft.getInstance();
        try {
            com.cytador.client.gl.OutlinePipeline blit = com.cytador.client.gl.OutlinePipelines.particleGlowAdditive();
            if (blit == null) return;
            HandParticleFramebuffer src = HandParticleFramebuffer.get();
            // Unlike the composite, this always targets the main colour texture and ignores the
            // output override.
            RenderTarget main = mc.gameRenderer.mainRenderTarget();
            if (src == null || main == null) return;

            // White tint and zero blur radius pass the particles through unchanged; the additive
            // pipeline adds them onto the target.
            blit.set("Tint", 1f, 1f, 1f);
            blit.set("BlurDir", 0f, 0f);
            blit.set("BlurRadius", 0f);

            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "astoutline/blit des runes de main", main.getColorTextureView(), Optional.empty())) {
                pass.setPipeline(blit.pipeline());
                RenderSystem.bindDefaultUniforms(pass);
                pass.bindTexture("Sampler0", src.colorView(), nearest());
                blit.bindUniforms(pass);
                ScreenQuad.draw(pass);
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: hand particle blit failed: {}", t.toString());
        }
    }

    // -----------------------------------------------------------------------
    // FLUSH — monde d'abord, main ensuite
    // -----------------------------------------------------------------------

    private static void runCompositeLogic(boolean composerMonde, boolean composerMain) {
        long rbT0 = PerfProbe.debutComposite();
        try {
        OutlinePipeline dilateH = OutlinePipelines.dilateH();
        OutlinePipeline dilateV = OutlinePipelines.dilateV();
        // Without both dilation pipelines nothing can be drawn. Queues and masks are dropped, as
        // when the outline is off.
        if (dilateH == null || dilateV == null) { DeferredSilhouette.clear(); PlayerMaskRenderer.clearDeferredMobBodies(); PlayerMaskRenderer.clearDeferredPlayerMask(); rbFinDeComposition(); return; }

        // Screen-space outline off: drop the queued sources and masks without drawing anything.
        if (!OutlineConfig.screenSpaceOutline) {
            DeferredSilhouette.clear();
            PlayerMaskRenderer.clearDeferredMobBodies();
            PlayerMaskRenderer.clearDeferredPlayerMask();
            rbFinDeComposition();
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        OutlineFramebuffer silhouetteFb = OutlineFramebuffer.get();
        IntermediateFramebuffer intermediateFb = IntermediateFramebuffer.get();

        // Occluders and item depth must exist before the composite samples them.
        if (IrisCompat.useDeferredOutline()) PlayerMaskRenderer.flushDeferredPlayerMask();
        PlayerMaskRenderer.flushDeferredMobBodies();
        DeferredSilhouette.renderFpItemsAsOccluders();
        DeferredSilhouette.renderWorldItemDepth();

        OutlineDebug.bump("8.flush.worldTente");
        // Les silhouettes BEWLR rejouees droit dans la cible (hors file differee) ont aussi leur anneau.
        boolean rbWorld = composerMonde && (DeferredSilhouette.flushWorld() || rbSilhouetteClearedThisFrame);

        if (rbWorld) {
            OutlineDebug.bump("8.passe.monde");
            rbDrawCalibrationMarker();
            runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, true);
            rbCaptureBewlrSpawnMask(silhouetteFb);
            rbCopyToDebug(silhouetteFb, true);
        }

        // The hand is drawn alone: clear the silhouette target before flushing it.
        OutlineDebug.bump("8.flush.fpTente");
        // The target is cleared only when a hand silhouette is queued. If the flush then draws
        // nothing, no hand ring runs.
        boolean rbFp = composerMain && DeferredSilhouette.hasFp();
        if (rbFp) {
            silhouetteFb.clear();
            rbFp = DeferredSilhouette.flushFp();
        }

        if (rbFp) {
            OutlineDebug.bump("8.passe.main");
            runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, false);
            rbCaptureBewlrSpawnMask(silhouetteFb);
            rbCopyToDebug(silhouetteFb, !rbWorld);
        }

        // Masks are reset only when the hand was requested. A world-only composite leaves them for
        // the hand composite that follows.
        if (composerMain) rbFinDeComposition();
        } finally {
            PerfProbe.finComposite(rbT0);
        }
    }

    /** Optional denoise of the silhouette, then one combined dilation + composite per glow layer
     *  (solid ring + glow, plus an extra bloom layer when the glow amount exceeds 1).
     *  {@code worldMasks} activates the mob occlusion map (world only). */
    private static void runRingPasses(OutlineFramebuffer silhouetteFb, IntermediateFramebuffer intermediateFb,
            Minecraft mc, OutlinePipeline dilateH, OutlinePipeline dilateV, boolean worldMasks) {
        OutlineDebug.bump("9.ring.ran");
        long rbT0 = PerfProbe.start();
        try {
        // Radius is at least 1 and opacity at most 1. With radius 2, the base pass dilates by 7
        // around a solid core of 2.
        float rayon = Math.max(1.0f, OutlineConfig.radius);
        float intensity = Math.max(0.0f, OutlineConfig.intensity);
        OutlinePipeline denoise = OutlinePipelines.silhouetteDenoise();
        GpuTextureView halo = silhouetteFb.colorView();
        // With a denoise pipeline the dilation reads the denoised copy, but the solid core always
        // reads the raw silhouette.
        if (denoise != null) {
            DenoisedSilhouetteFramebuffer denoisedFb = DenoisedSilhouetteFramebuffer.get();
            try (RenderPass pass = denoisedFb.beginPass()) {
                pass.setPipeline(denoise.pipeline());
                RenderSystem.bindDefaultUniforms(pass);
                pass.bindTexture("Sampler0", silhouetteFb.colorView(), nearest());
                drawFullscreenQuad(pass);
            }
            halo = denoisedFb.colorView();
        }
        GpuTextureView solid = silhouetteFb.colorView();
        boolean glow = OutlineConfig.outlineGlow;
        float glowAmount = Math.max(0f, OutlineConfig.glowAmount);
        float odOpacity = Math.min(1f, intensity);
        // Glow strength is half the glow amount, so amount 1.2 gives 0.6.
        float swell = glow ? glowAmount * 0.5f : 0f;
        runCombinedPass(halo, solid, intermediateFb, mc, dilateH, dilateV, rayon * 3.5f, rayon, odOpacity, swell, worldMasks);
        // Amounts above 1 add a bloom pass with no core and no ring, 1.4 times wider. Amount 2
        // with radius 2 gives dilation 9.8 and glow 0.4, drawn on top of the first pass.
        if (glow && glowAmount > 1.0f) {
            float k = (glowAmount - 1.0f) * 0.4f;
            runCombinedPass(halo, solid, intermediateFb, mc, dilateH, dilateV, rayon * 3.5f * 1.4f, 0f, 0f, k, worldMasks);
        }
        } finally {
            PerfProbe.end(PerfProbe.Slot.RING, rbT0);
        }
    }

    /** Horizontal dilation into the intermediate target, then the vertical dilation + composite
     *  onto the output colour target. {@code worldMasks} activates the mob occlusion map (world only). */
    private static void runCombinedPass(GpuTextureView halo, GpuTextureView rawSilhouette, IntermediateFramebuffer intermediateFb,
            Minecraft mc, OutlinePipeline dilateH, OutlinePipeline dilateV,
            float dilationRadius, float solidRadius, float ringOpacity, float glowStrength, boolean worldMasks) {
        PlayerMaskFramebuffer playerMaskFb = PlayerMaskFramebuffer.get();
        // The player mask takes part per Decisions, from its content and whether the camera faces
        // the player in third person. The mob mask applies to the world group only.
        boolean maskActive = Decisions.masqueJoueurParticipe(playerMaskFb.hasContent(), Minecraft.getInstance().options.getCameraType() == CameraType.THIRD_PERSON_FRONT);
        MobBodyMaskFramebuffer mobMaskFb = MobBodyMaskFramebuffer.get();
        boolean mobMaskActive = worldMasks && OutlineConfig.mobBodyOcclusion && mobMaskFb.hasContent();

        // This is the horizontal half of the separable dilation; the vertical pass below reads its
        // result.
        try (RenderPass hpass = intermediateFb.beginPass()) {
            hpass.setPipeline(dilateH.pipeline());
            RenderSystem.bindDefaultUniforms(hpass);
            hpass.bindTexture("Sampler0", halo, nearest());
            dilateH.set("OutlineRadius", dilationRadius);
            dilateH.bindUniforms(hpass);
            drawFullscreenQuad(hpass);
        }

        // These values are staged here and uploaded by bindUniforms inside the pass, so they must
        // be set before that call.
        dilateV.set("OutlineColor", activeR, activeG, activeB);
        dilateV.set("OutlineRadius", dilationRadius);
        dilateV.set("SolidRadius", solidRadius);
        dilateV.set("OutlineAlpha", ringOpacity);
        dilateV.set("GlowStrength", glowStrength);
        if (OutlineDebug.enabled) com.cytador.client.debug.OutlineDebug.bump("L.dilateV." + (worldMasks ? "monde" : "main." + (DeferredSilhouette.mondeCeFrame() ? "avecMonde" : "sansMonde")), "masqueJoueur=" + maskActive + " masqueCorps=" + mobMaskActive + " vue=" + Minecraft.getInstance().options.getCameraType() + " packIris=" + com.cytador.client.compat.IrisCompat.isShaderPackActive());
        dilateV.set("PlayerMaskActive", maskActive ? 1.0f : 0.0f);
        dilateV.set("MobMaskActive", mobMaskActive ? 1.0f : 0.0f);
        dilateV.set("DepthBias", OutlineConfig.depthBias);
        dilateV.set("DebugDepth", OutlineConfig.debugDepth);
        dilateV.set("DistanceFade", OutlineConfig.distanceFade);
        dilateV.set("Blur", OutlineConfig.blur);
        dilateV.set("Sharpness", OutlineConfig.sharpCorners ? 1.0f : 0.0f);

        // Composite onto the output colour override when one is set, otherwise onto the main target.
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        GpuTextureView rbDest = (RenderSystem.outputColorTextureOverride != null)
                ? RenderSystem.outputColorTextureOverride : main.getColorTextureView();
        if (OutlineDebug.enabled) OutlineDebug.bump("H.cible." + (worldMasks ? "monde" : "main"),
                (RenderSystem.outputColorTextureOverride != null ? "OVERRIDE" : "cible principale")
                        + " | " + (rbDest != null ? "dest ok" : "dest NULLE"));
        OutlineDebug.bump("9.composite.cible", RenderSystem.outputColorTextureOverride != null ? "override courant" : "mainRenderTarget");
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "astoutline/composition", rbDest, Optional.empty())) {
            // J.cible : la cible effective de la composition est-elle celle affichée à l'écran ?
            if (OutlineDebug.enabled) OutlineDebug.bump("J.cible.composition",
                    "id " + System.identityHashCode(rbDest)
                            + ", ecran id " + System.identityHashCode(Minecraft.getInstance().gameRenderer.mainRenderTarget()));
            if (OutlineDebug.enabled) OutlineDebug.bump("B.passe.dilateV", "pipeline " + (dilateV.pipeline() != null ? "ok" : "NUL") + ", dest " + (rbDest != null ? "ok" : "NULLE"));
            pass.setPipeline(dilateV.pipeline());
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("Sampler0", intermediateFb.colorView(), nearest());
            pass.bindTexture("Sampler1", halo, nearest());
            // Every mask sampler is bound even when its flag is 0. The flags, not the bindings,
            // tell the shader to ignore a mask.
            pass.bindTexture("Sampler2", playerMaskFb.colorView(), nearest());
            pass.bindTexture("Sampler3", rawSilhouette, nearest());
            pass.bindTexture("Sampler4", mobMaskFb.colorView(), nearest());
            pass.bindTexture("Sampler5", ItemDepthFramebuffer.get().colorView(), nearest());
            dilateV.bindUniforms(pass);
            drawFullscreenQuad(pass);
        }
    }

    /**
     * When the {@code astoutline.calibration} system property is {@code true}, draws two flat
     * markers into the current silhouette target with an identity model-view and projection.
     */
    private static void rbDrawCalibrationMarker() {
        // Off unless the system property equals "true", ignoring case.
        if (!"true".equalsIgnoreCase(System.getProperty("astoutline.calibration", "false"))) return;
        Matrix4fStack rbMv = RenderSystem.getModelViewStack();
        rbMv.pushMatrix();
        rbMv.identity();
        // Identity model-view and projection place the markers directly in clip space. They sit at
        // (0, 0) and (0.5, 0.5), each with half-extent 0.05, which is 2.5% of the screen width.
        try (ProjectionScope rbScope = ProjectionScope.push(new Matrix4f(), ProjectionType.ORTHOGRAPHIC);
                ImmediateBatch rbBatch = new ImmediateBatch("astoutline/calibration", 4096)) {
            VertexConsumer rbVc = rbBatch.open(SilhouetteRenderType.SILHOUETTE_SOLID);
            rbMarkerQuad(rbVc, 0.00f, 0.00f, 0.05f);
            rbMarkerQuad(rbVc, 0.50f, 0.50f, 0.05f);
            com.cytador.client.debug.OutlineDebug.bump("C.calibration.dessine");
        } finally {
            // Popped in finally, so a failed draw does not leave the identity model-view on the
            // stack.
            rbMv.popMatrix();
        }
    }

    /** Emits one magenta quad centred on {@code (cx, cy)} with half-extent {@code h}. */
    private static void rbMarkerQuad(VertexConsumer vc, float cx, float cy, float h) {
        int magenta = 0xFFFF00FF;
        // Packed light 0x00F000F0 sets both block and sky light to 240, which is full brightness.
        int rbLight = 0x00F000F0;
        int rbOver = OverlayTexture.NO_OVERLAY;
        float z = 0.5f;
        // Corners run counter-clockwise in a y-up space.
        vc.addVertex(cx - h, cy - h, z, magenta, 0f, 0f, rbOver, rbLight, 0f, 0f, 1f);
        vc.addVertex(cx + h, cy - h, z, magenta, 1f, 0f, rbOver, rbLight, 0f, 0f, 1f);
        vc.addVertex(cx + h, cy + h, z, magenta, 1f, 1f, rbOver, rbLight, 0f, 0f, 1f);
        vc.addVertex(cx - h, cy + h, z, magenta, 0f, 1f, rbOver, rbLight, 0f, 0f, 1f);
    }

    /** Resets the player mask and mob body mask framebuffers after a composite. */
    private static void rbFinDeComposition() {
        PlayerMaskFramebuffer.get().reset();
        MobBodyMaskFramebuffer.get().reset();
    }

    /** Debug panels on the left: player mask, mob body mask and item depth targets. */
    private static void rbPanneauxOcclusion(GuiGraphicsExtractor guiGraphics) {
        if (!OutlineConfig.debugShowMasks) return;
        OutlineDebug.jalon("J.panneau.lit");
        Minecraft mc = Minecraft.getInstance();
        int screenW = guiGraphics.guiWidth();
        int screenH = guiGraphics.guiHeight();
        int y = 40;
        // Height left for each of the three panels, with 14px between them.
        int rbDispo = (screenH - y - 6 - 3 * 14) / 3;
        int boxW = Math.min(220, screenW / 3);
        int boxH = boxW * screenH / Math.max(1, screenW);
        if (boxH > rbDispo) {
            // Shrinks the width by the same ratio as the height, keeping the screen aspect.
            boxW = boxW * rbDispo / Math.max(1, boxH);
            boxH = rbDispo;
        }
        int x = 6;
        record Cible(String nom, Supplier<GpuTextureView> vue) {}
        Cible[] cibles = {
                new Cible("masque joueur", () -> PlayerMaskFramebuffer.get().colorView()),
                new Cible("masque corps", () -> MobBodyMaskFramebuffer.get().colorView()),
                new Cible("profondeur item", () -> ItemDepthFramebuffer.get().colorView())};
        int cy = y;
        for (Cible c : cibles) {
            guiGraphics.fill(x - 1, cy - 1, x + boxW + 1, cy + boxH + 1, 0xFFFFFFFF);
            guiGraphics.fill(x, cy, x + boxW, cy + boxH, 0xFF000000);
            try {
                // v runs from 1 to 0, flipping the target vertically for display. A failing view
                // leaves the black box empty.
                guiGraphics.blit(c.vue().get(), nearest(), x, cy, x + boxW, cy + boxH, 0f, 1f, 1f, 0f);
            } catch (Throwable ignored) {}
            guiGraphics.text(mc.font, "\u00A7d" + c.nom(), x, cy - 10, 0xFFFFFFFF, true);
            cy += boxH + 14;
        }
    }

    private static long rbDebugClearedFrame = -1L;

    private static void rbCopyToDebug(OutlineFramebuffer src, boolean premierIgnore) {
        if (!OutlineConfig.debugShowSilhouette) return;
        // Compared with the debug frame counter, so only the first copy in a frame starts a fresh
        // pass.
        boolean premier = rbDebugClearedFrame != OutlineDebug.frameId;
        if (premier) rbDebugClearedFrame = OutlineDebug.frameId;
        OutlinePipeline rbPipe = OutlinePipelines.debugCopy();
        if (rbPipe == null || rbPipe.pipeline() == null || src == null) return;
        DebugSilhouetteFramebuffer rbFb = DebugSilhouetteFramebuffer.get();
        // The first copy of a frame starts a fresh pass; later copies accumulate on it.
        try (RenderPass pass = premier ? rbFb.beginPass() : rbFb.continuePass()) {
            pass.setPipeline(rbPipe.pipeline());
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("Sampler0", src.colorView(), nearest());
            rbPipe.bindUniforms(pass);
            drawFullscreenQuad(pass);
            if (OutlineDebug.enabled) com.cytador.client.debug.OutlineDebug.bump(premier ? "D.diag.premier" : "D.diag.accumule");
        } catch (Throwable t) {
            // Failures are noted in the debug log and swallowed.
            com.cytador.client.debug.OutlineDebug.note("D.diag.echec", t::toString);
        }
    }

    /** Composite pass for the first-person silhouette only — does not touch the world outline. */
    private static void rbCompositeFpOnly() {
        rbOrigine = "fpSeul";
        Minecraft mc = Minecraft.getInstance();
        OutlineFramebuffer silhouetteFb = OutlineFramebuffer.get();
        IntermediateFramebuffer intermediateFb = IntermediateFramebuffer.get();
        if (silhouetteFb == null || intermediateFb == null) return;
        OutlinePipeline dilateH = OutlinePipelines.dilateH();
        OutlinePipeline dilateV = OutlinePipelines.dilateV();
        if (dilateH == null || dilateV == null) return;
        // Cleared before flushing so only the hand silhouette is ringed. markRendered runs only
        // when something drew.
        silhouetteFb.clear();
        boolean rbDrew = DeferredSilhouette.flushFp();
        if (OutlineDebug.enabled) OutlineDebug.bump("I.mainTardive.rend", String.valueOf(rbDrew));
        if (!rbDrew) return;
        runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, false);
        rbCaptureBewlrSpawnMask(silhouetteFb);
        rbCopyToDebug(silhouetteFb, false);
        markRendered();
    }

    /** Trace la valeur {@code has} en debug et la renvoie telle quelle. */
    private static boolean rbNoteFp(boolean has) {
        if (OutlineDebug.enabled) OutlineDebug.bump("I.mainDispoAuGui", String.valueOf(has));
        return has;
    }

    /** Clamp-to-edge NEAREST sampler from the render system's sampler cache. */
    private static GpuSampler nearest() {
        // Clamp-to-edge keeps dilation taps near the borders from wrapping to the opposite edge.
        // NEAREST keeps silhouette values unblended.
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    /** Draws a fullscreen quad. */
    private static void drawFullscreenQuad(RenderPass pass) {
        ScreenQuad.draw(pass);
    }

    /**
     * Debug overlays drawn after the GUI: occlusion panels, spawn mask, perf probe, and, when
     * {@code OutlineConfig.debugShowSilhouette} is true, silhouette / player mask / mob mask thumbnails.
     */
    public static void onGuiPost(GuiGraphicsExtractor guiGraphics) {
        rbPanneauxOcclusion(guiGraphics);
        if (OutlineConfig.debugSpawnMask) BewlrSpawnMask.debugRender(guiGraphics, guiGraphics.guiWidth(), guiGraphics.guiHeight());
        // Ends the perf frame on every call, even when the silhouette thumbnails are off.
        PerfProbe.endFrame();
        PerfProbe.render(guiGraphics);
        if (!OutlineConfig.debugShowSilhouette) return;

        int screenW = guiGraphics.guiWidth();
        int screenH = guiGraphics.guiHeight();

        // Thumbnail size: 1/3 screen width, at most 220
        int boxW = Math.min(220, screenW / 3);
        // Height keeps the screen aspect. max(1, ...) guards against a zero width.
        int boxH = boxW * screenH / Math.max(1, screenW);
        int x = screenW - boxW - 6;
        int y = 30;

        OutlineFramebuffer.get();
        guiGraphics.fill(x - 1, y - 1, x + boxW + 1, y + boxH + 1, 0xFFFFFFFF);
        guiGraphics.fill(x, y, x + boxW, y + boxH, 0xFF000000);
        try {
            if (OutlineDebug.enabled) OutlineDebug.bump("J.cible.hud", "ecran id " + System.identityHashCode(Minecraft.getInstance().gameRenderer.mainRenderTarget()));
            guiGraphics.blit(DebugSilhouetteFramebuffer.get().colorView(), nearest(), x, y, x + boxW, y + boxH, 0f, 1f, 1f, 0f);
        } catch (Throwable ignored) {
            // Texture or draw issue — drop the thumbnail for this frame rather than crash.
        }
        // "active" shows whether the last onGuiPre saw a marked frame.
        guiGraphics.text(Minecraft.getInstance().font,
                "\u00A7dAS-Outline silhouette" + (silhouetteCapturedLastFrame ? " \u00A7a(active)" : " \u00A7c(empty)"),
                x, y - 10, 0xFFFFFFFF, true);

        // Each further thumbnail sits boxH + 16 below the previous one, which leaves room for its
        // label 10 above.
        int rbDecalage = y + boxH + 16;
        // Player mask thumbnail.
        PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
        boolean maskFilled = maskFb.hasContent();
        guiGraphics.fill(x - 1, rbDecalage - 1, x + boxW + 1, rbDecalage + boxH + 1, 0xFFFFFFFF);
        guiGraphics.fill(x, rbDecalage, x + boxW, rbDecalage + boxH, 0xFF000000);
        try {
            guiGraphics.blit(maskFb.colorView(), nearest(), x, rbDecalage, x + boxW, rbDecalage + boxH, 0f, 1f, 1f, 0f);
        } catch (Throwable ignored) {}
        guiGraphics.text(Minecraft.getInstance().font,
                "\u00A7dAS-Outline player mask" + (maskFilled ? " \u00A7a(active)" : " \u00A7c(empty)"),
                x, rbDecalage - 10, 0xFFFFFFFF, true);

        rbDecalage += boxH + 16;
        // Mob body mask thumbnail.
        MobBodyMaskFramebuffer mobFb = MobBodyMaskFramebuffer.get();
        boolean mobFilled = mobFb.hasContent();
        guiGraphics.fill(x - 1, rbDecalage - 1, x + boxW + 1, rbDecalage + boxH + 1, 0xFFFFFFFF);
        guiGraphics.fill(x, rbDecalage, x + boxW, rbDecalage + boxH, 0xFF000000);
        try {
            guiGraphics.blit(mobFb.colorView(), nearest(), x, rbDecalage, x + boxW, rbDecalage + boxH, 0f, 1f, 1f, 0f);
        } catch (Throwable ignored) {}
        guiGraphics.text(Minecraft.getInstance().font,
                "\u00A7dAS-Outline occluder depth" + (mobFilled ? " \u00A7a(active)" : " \u00A7c(empty)"),
                x, rbDecalage - 10, 0xFFFFFFFF, true);

    }

}
