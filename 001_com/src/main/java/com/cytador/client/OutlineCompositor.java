package com.cytador.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.cytador.CytaDor;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;
import com.cytador.client.fb.DenoisedSilhouetteFramebuffer;
import com.cytador.client.fb.HandParticleFramebuffer;
import com.cytador.client.fb.IntermediateFramebuffer;
import com.cytador.client.fb.ItemDepthFramebuffer;
import com.cytador.client.fb.MobBodyMaskFramebuffer;
import com.cytador.client.fb.OutlineFramebuffer;
import com.cytador.client.fb.PlayerMaskFramebuffer;
import com.cytador.client.particle.BewlrSpawnMask;
import com.cytador.client.particle.GlowEnchantParticle;
import com.cytador.client.particle.HandParticleRenderer;
import com.cytador.client.particle.ParticleGlowCompositor;
import com.cytador.client.particle.ParticleItemMatrix;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Owns the screen-space composite that runs after every silhouette pass.
 * <p>
 * Runs the ring composite (dilate H/V + optional bloom) either early from
 * {@link #applyCompositeEarly} or from {@link #onGuiPre} once the silhouette
 * buffer has been marked as rendered this frame.
 */
public final class OutlineCompositor {

    private OutlineCompositor() {}

    private static boolean silhouetteRenderedThisFrame = false;
    /**
     * Shown only by the debug label, as active or empty.
     */
    private static boolean silhouetteCapturedLastFrame  = false;

    /**
     * True when this frame's composite was already run early from
     * {@link #applyCompositeEarly}. {@link #onGuiPre} skips a second run when
     * true and then resets the flag.
     */
    private static boolean compositeAppliedThisFrame = false;

    /**
     * This is the default outline colour until setActiveColor is called. It goes to the
     * OutlineColor uniform on every combined pass.
     */
    private static float activeR = 1.0f;
    private static float activeG = 0.4f;
    private static float activeB = 0.9f;

    /** Last distance reported through {@link #setItemDistance}, clamped to at least 0.5. */
    private static float lastItemDistance = 1f;

    private static final float REFERENCE_DISTANCE = 5f;

    /** Set by {@link #renderHandParticlesToFb} — pending a GUI-hook blit to the main target. */
    private static volatile boolean handParticlesPending = false;

    public static void setActiveColor(float r, float g, float b) {
        activeR = r;
        activeG = g;
        activeB = b;
    }

    public static void setItemDistance(float distance) {
        lastItemDistance = Math.max(0.5f, distance);
    }

    public static void markRendered() { silhouetteRenderedThisFrame = true; }
    public static boolean wasMarkedThisFrame() { return silhouetteRenderedThisFrame; }

    /** Whether a silhouette was rendered in the previous frame; updated in {@link #onGuiPre}. */
    private static boolean ringUsedLastFrame = true;

    /**
     * True if the ring style is configured or a silhouette was rendered
     * in the previous frame.
     */
    public static boolean ringPathActive() {
        // ringUsedLastFrame starts true, so this reports active before the first onGuiPre has run.
        return OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.RING
                || ringUsedLastFrame;
    }

    // ── Glow-enchant in-world particles ───────────────────────────────

    /**
     * Render glow-enchant hand particles into {@link HandParticleFramebuffer}.
     * The blit to the main target is deferred to {@link #blitHandParticles}
     * on GUI pre. Only one render is queued until that blit has run.
     */
    public static void renderHandParticlesToFb(Camera camera, float partialTick, LightTexture light) {
        if (handParticlesPending) return;
        // Set before the try, so later calls return at once until blitHandParticles clears the
        // flag, even when this render throws.
        handParticlesPending = true;
        Minecraft mc = Minecraft.getInstance();
        // The current framebuffer binding is saved because clearAndBind and bindWrite rebind. The
        // finally block restores it on both the normal path and the failure path.
        int prevFb = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);

        // Switch the Iris render phase off for this pass; restored in finally.
        Object prevPhase = IrisCompat.setPhaseNone();

        // With Punchy active, use a camera-local model-view for the particle pass.
        boolean punchy = PunchyCompat.isActive();
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        // Pop only what was pushed. When Punchy is off, or a throw happens before the push, the
        // model-view stack stays balanced.
        boolean pushed = false;

        try {
            HandParticleFramebuffer hpFb = HandParticleFramebuffer.get();
            hpFb.clearAndBind();

            // Camera-local model-view (rotation only, no translation):
            //   [-xL  xUp  -xLook]
            //   [-yL  yUp  -yLook]
            //   [-zL  zUp  -zLook]
            if (punchy) {
                mvStack.pushMatrix();
                mvStack.set(buildCameraView(camera));
                RenderSystem.applyModelViewMatrix();
                pushed = true;
            }

            ParticleGlowCompositor.renderGlow(mc, camera, partialTick, light);

            // Re-bind the hand particle framebuffer before drawing the particles.
            hpFb.getTarget().bindWrite(true);

            // Mark the renderer in hand-pass mode while the particles are drawn.
            GlowEnchantParticle.renderHandPass = true;
            // renderHandPass is reset in its own finally, so a throw from renderWithBorrowed
            // cannot leave it set for later particle draws.
            try {
                HandParticleRenderer.renderWithBorrowed(
                        mc.particleEngine, light, camera, partialTick,
                        GlowEnchantParticle.GLOW_ENCHANT_HAND);
            } finally {
                GlowEnchantParticle.renderHandPass = false;
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: hand particle FB render failed: {}",
                    t.toString());
            // The outer finally still runs after this return, so the matrix, Iris phase and
            // framebuffer are restored on failure too.
            return;
        } finally {
            if (pushed) {
                mvStack.popMatrix();
                RenderSystem.applyModelViewMatrix();
            }
            IrisCompat.restorePhase(prevPhase);
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFb);
        }
    }

    /** Build a rotation-only camera view matrix from {@code camera}'s basis vectors.
     * Rotation part: {@code col0=(-leftVec), col1=(upVec), col2=(-lookVec)}.
     * Translation is zero — camera-local frame. */
    private static Matrix4f buildCameraView(Camera camera) {
        Vector3f lookVec  = camera.getLookVector();
        Vector3f leftVec  = camera.getLeftVector();
        Vector3f up       = camera.getUpVector();
        // A new Matrix4f starts as identity, so only the 3x3 rotation is overwritten. The
        // translation stays zero and m33 stays 1.
        Matrix4f m = new Matrix4f();
        // Column 0: -leftVec
        m.m00(-leftVec.x());  m.m10(-leftVec.y());  m.m20(-leftVec.z());
        // Column 1: upVec
        m.m01(up.x());        m.m11(up.y());        m.m21(up.z());
        // Column 2: -lookVec
        m.m02(-lookVec.x());  m.m12(-lookVec.y());  m.m22(-lookVec.z());
        return m;
    }

    /**
     * Per-hand BEWLR spawn-mask capture in first person. For each hand whose
     * held item is outlined and needs deprojection, {@link BewlrSpawnMask#capture}
     * runs with that hand's item matrix; otherwise the hand's slot is cleared.
     */
    private static void rbCaptureBewlrSpawnMask(OutlineFramebuffer silhouetteFb) {
        if (!OutlineConfig.enchantParticles) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            return;
        }
        // With Punchy active, use the frozen Punchy poses instead of the hand matrices.
        boolean punchy = PunchyCompat.isActive();
        // Main hand first, then off hand. Both capture from the same silhouette target contents.
        rbCaptureHand(silhouetteFb, /*mainHand*/ true,
                rbIsBewlrOutlined(mc, mc.player.getMainHandItem()),
                punchy ? ParticleItemMatrix.punchyMainPoseFrozen : ParticleItemMatrix.mainHand);
        rbCaptureHand(silhouetteFb, /*mainHand*/ false,
                rbIsBewlrOutlined(mc, mc.player.getOffhandItem()),
                punchy ? ParticleItemMatrix.punchyOffPoseFrozen : ParticleItemMatrix.offHand);
    }

    private static void rbCaptureHand(OutlineFramebuffer silhouetteFb, boolean mainHand,
                                       boolean bewlrOutlined, Matrix4f m) {
        // When the hand is not outlined or has no matrix yet, its slot is cleared instead, so an
        // earlier mask is not reused.
        if (bewlrOutlined && m != null) {
            long rbT0 = com.cytador.client.PerfProbe.start();
            try {
                // Prefer the last first-person projection; fall back to the hand projection.
                Matrix4f rbProj = (DeferredSilhouette.lastFpProj != null)
                        ? DeferredSilhouette.lastFpProj
                        : ParticleItemMatrix.handProj;
                BewlrSpawnMask.capture(silhouetteFb, m, rbProj, mainHand);
            } finally {
                com.cytador.client.PerfProbe.end(
                        com.cytador.client.PerfProbe.Slot.SPAWN_MASK, rbT0);
            }
        } else {
            BewlrSpawnMask.clearSlot(mainHand);
        }
    }

    private static boolean rbIsBewlrOutlined(Minecraft mc, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (!OutlineTargets.shouldOutline(stack)) return false;
        // A failed model lookup counts as not outlined, so the composite goes on without that
        // hand.
        try {
            BakedModel model = mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0);
            return BewlrSpawnMask.needsDeproject(model);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Early composite hook — runs the silhouette composite immediately when
     * a silhouette was rendered this frame.
     *
     * <p>Idempotent per frame: {@link #onGuiPre} will not re-run the composite
     * if this was called, so the same frame's ring is not applied twice.
     */
    public static void applyCompositeEarly() {
        if (!silhouetteRenderedThisFrame) return;
        if (compositeAppliedThisFrame) return;
        // With Iris' deferred outline path the composite runs from onGuiPre instead.
        if (IrisCompat.useDeferredOutline()) return;
        // The flag is set before the composite runs, so even if runCompositeLogic throws, onGuiPre
        // will not run it a second time this frame.
        compositeAppliedThisFrame = true;
        runCompositeLogic();
    }

    /**
     * Main render hook. Runs the composite if a silhouette was captured this
     * frame and has not been composited yet, then blits pending hand particles.
     */
    public static void onGuiPre(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        // Sampled before silhouetteRenderedThisFrame is reset below, so ringPathActive() in the
        // next frame reflects whether this frame drew a silhouette.
        ringUsedLastFrame = silhouetteRenderedThisFrame;
        if (silhouetteRenderedThisFrame) {
            silhouetteRenderedThisFrame = false;
            silhouetteCapturedLastFrame = true;

            if (!compositeAppliedThisFrame) {
                runCompositeLogic();
            }
            // Cleared only after onGuiPre has checked it, so the next frame's early hook can run
            // again.
            compositeAppliedThisFrame = false;
        } else {
            compositeAppliedThisFrame = false;
            silhouetteCapturedLastFrame = false;
            // Drop any leftover deferred silhouette state so it does not
            // carry over into the next frame.
            PlayerMaskRenderer.clearDeferredMobBodies();
            PlayerMaskRenderer.clearDeferredPlayerMask();
            DeferredSilhouette.clear();
            // Reset the mask/occluder FBs even when no silhouette was captured.
            PlayerMaskFramebuffer.get().reset();
            // The mask targets are reset even on frames with no silhouette, so hasContent() does
            // not carry a stale result forward.
            MobBodyMaskFramebuffer.get().reset();
        }

        blitHandParticles();
    }

    private static void blitHandParticles() {
        if (!handParticlesPending) return;
        handParticlesPending = false;

        Minecraft mc = Minecraft.getInstance();
        mc.getMainRenderTarget().bindWrite(false);

        // A copy is needed because setProjectionMatrix below replaces the current projection. The
        // finally block puts this copy back.
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();
        mvStack.identity();
        RenderSystem.applyModelViewMatrix();
        // With identity model-view and projection, drawFullscreenQuad's ±1 vertices map exactly to
        // the screen corners.
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.ORTHOGRAPHIC_Z);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // Additive blending (ONE, ONE) adds the particle colours onto the scene. Black texels in
        // the hand-particle target leave the scene unchanged.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShaderTexture(0, HandParticleFramebuffer.get().getTarget().getColorTextureId());

        try {
            drawFullscreenQuad();
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: hand particle blit failed: {}", t.toString());
        } finally {
            mvStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, VertexSorting.ORTHOGRAPHIC_Z);
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Combined outline composite: flushes the deferred masks and occluders,
     * then runs the ring passes and spawn-mask capture per silhouette group.
     */
    private static void runCompositeLogic() {
        long rbT0 = com.cytador.client.PerfProbe.start();
        try {
        ShaderInstance dilateH = OutlineShaders.dilateH();
        ShaderInstance dilateV = OutlineShaders.dilateV();
        // Both dilation shaders are required. Without them the deferred queues and mask targets
        // are emptied, so nothing carries into the next frame.
        if (dilateH == null || dilateV == null) {
            // Shaders are unavailable — drop the deferred state so nothing
            // stays queued.
            DeferredSilhouette.clear();
            PlayerMaskRenderer.clearDeferredMobBodies();
            PlayerMaskRenderer.clearDeferredPlayerMask();
            PlayerMaskFramebuffer.get().reset();
            MobBodyMaskFramebuffer.get().reset();
            return;
        }
        // With screen-space outlines off, the queued work is dropped and blend and depth state are
        // set back to defaults.
        if (!OutlineConfig.screenSpaceOutline) {
            DeferredSilhouette.clear();
            PlayerMaskRenderer.clearDeferredMobBodies();
            PlayerMaskRenderer.clearDeferredPlayerMask();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            PlayerMaskFramebuffer.get().reset();
            MobBodyMaskFramebuffer.get().reset();
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        OutlineFramebuffer      silhouetteFb   = OutlineFramebuffer.get();
        IntermediateFramebuffer intermediateFb = IntermediateFramebuffer.get();

        // The player mask is flushed only on the Iris deferred path, while mob bodies are flushed
        // on every path.
        if (IrisCompat.useDeferredOutline()) {
            PlayerMaskRenderer.flushDeferredPlayerMask();
        }
        PlayerMaskRenderer.flushDeferredMobBodies();

        // Occluders and item depth are drawn before any group's ring passes, which sample the item
        // depth on unit 5.
        DeferredSilhouette.renderFpItemsAsOccluders();
        DeferredSilhouette.renderWorldItemDepth();

        if (IrisCompat.useDeferredOutline()) {
            // Iris: world and first-person groups are flushed separately, each
            // followed by its own ring passes and spawn-mask capture.
            if (DeferredSilhouette.flushWorld()) {
                runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, true);
                rbCaptureBewlrSpawnMask(silhouetteFb);
            }
            if (DeferredSilhouette.flushFp()) {
                runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, false);
                rbCaptureBewlrSpawnMask(silhouetteFb);
            }
        } else {
            // Non-Iris: one group, ring first then capture.
            runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, true);
            rbCaptureBewlrSpawnMask(silhouetteFb);
            // The non-Iris path never calls flushWorld or flushFp, so the deferred state is
            // cleared here after the capture.
            DeferredSilhouette.clear();
        }

        // This leaves default blend and depth state and empty mask targets for whatever renders
        // next.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        PlayerMaskFramebuffer.get().reset();
        MobBodyMaskFramebuffer.get().reset();
        } finally {
            com.cytador.client.PerfProbe.end(
                    com.cytador.client.PerfProbe.Slot.COMPOSITE, rbT0);
        }
    }

    /**
     * One group's ring composite: optional denoise, then dilate H/V and an
     * optional bloom pass over the current {@code silhouetteFb} contents.
     * {@code worldGroup} marks the world group (as opposed to first person).
     */
    private static void runRingPasses(OutlineFramebuffer silhouetteFb,
                                      IntermediateFramebuffer intermediateFb,
                                      Minecraft mc,
                                      ShaderInstance dilateH,
                                      ShaderInstance dilateV,
                                      boolean worldGroup) {
        long rbT0 = com.cytador.client.PerfProbe.start();
        try {
        // Radius is at least 1 and intensity at least 0. After the min below, ringAlpha always
        // falls in [0,1].
        float radius    = Math.max(1f, OutlineConfig.radius);
        float intensity = Math.max(0f, OutlineConfig.intensity);
        // Dilation reaches well past the solid ring radius.
        float outerRadius = radius * 3.5f;
        // Optional denoise pass into its own framebuffer; the ring and bloom
        // passes then sample the denoised texture instead of the raw silhouette.
        ShaderInstance denoise = OutlineShaders.silhouetteDenoise();
        // The dilation source defaults to the raw silhouette. rawSilhouetteTexId below always
        // stays raw, even when a denoise pass replaces this source.
        int dilateInputTexId = silhouetteFb.getTarget().getColorTextureId();
        if (denoise != null) {
            DenoisedSilhouetteFramebuffer cacheFb = DenoisedSilhouetteFramebuffer.get();
            cacheFb.clearAndBind();
            RenderSystem.setShaderTexture(0, silhouetteFb.getTarget().getColorTextureId());
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.setShader(OutlineShaders::silhouetteDenoise);
            drawFullscreenQuad();
            dilateInputTexId = cacheFb.getTarget().getColorTextureId();
        }

        int rawSilhouetteTexId = silhouetteFb.getTarget().getColorTextureId();
        // Bloom layer configuration — present iff {@code outlineGlow} is
        // enabled, with intensity controlled by {@code glowAmount}.
        boolean outlineGlow = OutlineConfig.outlineGlow;
        float glowAmount = Math.max(0f, OutlineConfig.glowAmount);
        // Ring opacity uses {@code intensity} alone, clamped to [0,1].
        float ringAlpha = Math.min(1f, intensity);
        // For example, glowAmount 2 gives a ring-pass glow of 1.0. With glow disabled this is 0.
        float glowStrength = outlineGlow ? glowAmount * 0.5f : 0f;

        // ── Ring pass ──
        runCombinedPass(dilateInputTexId, rawSilhouetteTexId, intermediateFb, mc,
                dilateH, dilateV, outerRadius, radius, ringAlpha, glowStrength,
                worldGroup);

        // ── Optional bloom layer ──
        // Re-runs the composite with a 1.4x wider dilation and no solid ring,
        // when glow is enabled and {@code glowAmount} exceeds 1.
        if (outlineGlow && glowAmount > 1f) {
            // For example, glowAmount 3 gives (3 − 1) × 0.4 = 0.8. The inner radius and alpha of 0
            // leave out the solid ring, so only glow is drawn.
            float bloomStrength = (glowAmount - 1f) * 0.4f;
            runCombinedPass(dilateInputTexId, rawSilhouetteTexId, intermediateFb, mc,
                    dilateH, dilateV, outerRadius * 1.4f, 0f, 0f, bloomStrength,
                    worldGroup);
        }
        } finally {
            com.cytador.client.PerfProbe.end(
                    com.cytador.client.PerfProbe.Slot.RING, rbT0);
        }
    }

    /**
     * Debug overlays: optional spawn-mask debug, the perf probe, and — when
     * {@code debugShowSilhouette} is enabled — the silhouette, player mask and
     * occluder depth FBs as small tiles in the screen's top-right.
     */
    public static void onGuiPost(GuiGraphics gg) {
        if (OutlineConfig.debugSpawnMask) {
            BewlrSpawnMask.debugRender(gg, gg.guiWidth(), gg.guiHeight());
        }
        // The perf probe is closed and drawn before the silhouette-debug early return, so it shows
        // whatever that setting is.
        PerfProbe.endFrame();
        PerfProbe.render(gg);
        if (!OutlineConfig.debugShowSilhouette) return;
        int screenW = gg.guiWidth();
        int screenH = gg.guiHeight();
        // Size the tile to at most 1/3 of the screen width, anchored top-right,
        // using the screen's aspect ratio.
        int boxW = Math.min(220, screenW / 3);
        // Math.max guards against a zero width. For example, on 1920×1080 the tile is 220 wide,
        // 220 × 1080 / 1920 = 123 high (integer division), and its x is 1920 − 220 − 6 = 1694.
        int boxH = boxW * screenH / Math.max(1, screenW);
        int x = screenW - boxW - 6;
        int y = 30;
        OutlineFramebuffer silhouetteFb = OutlineFramebuffer.get();
        // White border and black background behind the tile.
        gg.fill(x - 1, y - 1, x + boxW + 1, y + boxH + 1, 0xFFFFFFFF);
        gg.fill(x,     y,     x + boxW,     y + boxH,     0xFF000000);
        PoseStack pose = gg.pose();
        Matrix4f m = pose.last().pose();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, silhouetteFb.getTarget().getColorTextureId());
        Tesselator tess = Tesselator.getInstance();
        BufferBuilder bb = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // GL FBO textures are bottom-up so v=0 is the bottom row; we flip
        // for screen-space drawing (v=1 top).
        bb.addVertex(m, x,        y + boxH, 0f).setUv(0f, 0f);
        bb.addVertex(m, x + boxW, y + boxH, 0f).setUv(1f, 0f);
        bb.addVertex(m, x + boxW, y,        0f).setUv(1f, 1f);
        bb.addVertex(m, x,        y,        0f).setUv(0f, 1f);
        MeshData mesh = bb.build();
        if (mesh != null) {
            try { BufferUploader.drawWithShader(mesh); }
            catch (Throwable t) {
                CytaDor.LOGGER.warn("AS-Outline: debug overlay draw failed: {}",
                        t.toString());
            }
        }
        // Labels sit directly above each tile.
        gg.drawString(Minecraft.getInstance().font,
                "§dAS-Outline silhouette" + (silhouetteCapturedLastFrame
                        ? " §a(active)" : " §c(empty)"),
                x, y - 10, 0xFFFFFFFF, true);
        // Player mask tile below the silhouette tile.
        int maskY = y + boxH + 16;
        PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
        boolean maskFilled = maskFb.hasContent();
        gg.fill(x - 1, maskY - 1, x + boxW + 1, maskY + boxH + 1, 0xFFFFFFFF);
        gg.fill(x,     maskY,     x + boxW,     maskY + boxH,   0xFF000000);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, maskFb.getTarget().getColorTextureId());
        BufferBuilder maskBuilder = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        maskBuilder.addVertex(m, x,        maskY + boxH, 0f).setUv(0f, 0f);
        maskBuilder.addVertex(m, x + boxW, maskY + boxH, 0f).setUv(1f, 0f);
        maskBuilder.addVertex(m, x + boxW, maskY,        0f).setUv(1f, 1f);
        maskBuilder.addVertex(m, x,        maskY,        0f).setUv(0f, 1f);
        MeshData maskMesh = maskBuilder.build();
        if (maskMesh != null) {
            // A failed draw is ignored here, so the label below is still drawn.
            try { BufferUploader.drawWithShader(maskMesh); } catch (Throwable ignored) {}
        }
        gg.drawString(Minecraft.getInstance().font,
                "§dAS-Outline player mask" + (maskFilled ? " §a(active)" : " §c(empty)"),
                x, maskY - 10, 0xFFFFFFFF, true);
        // Mob body mask tile — same layout as the tiles above.
        int mobY = maskY + boxH + 16;
        MobBodyMaskFramebuffer mobFb = MobBodyMaskFramebuffer.get();
        boolean mobFilled = mobFb.hasContent();
        gg.fill(x - 1, mobY - 1, x + boxW + 1, mobY + boxH + 1, 0xFFFFFFFF);
        gg.fill(x,     mobY,     x + boxW,     mobY + boxH,   0xFF000000);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, mobFb.getTarget().getColorTextureId());
        BufferBuilder mobBuilder = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        mobBuilder.addVertex(m, x,        mobY + boxH, 0f).setUv(0f, 0f);
        mobBuilder.addVertex(m, x + boxW, mobY + boxH, 0f).setUv(1f, 0f);
        mobBuilder.addVertex(m, x + boxW, mobY,        0f).setUv(1f, 1f);
        mobBuilder.addVertex(m, x,        mobY,        0f).setUv(0f, 1f);
        MeshData mobMesh = mobBuilder.build();
        if (mobMesh != null) {
            try { BufferUploader.drawWithShader(mobMesh); } catch (Throwable ignored) {}
        }
        gg.drawString(Minecraft.getInstance().font,
                "§dAS-Outline occluder depth" + (mobFilled ? " §a(active)" : " §c(empty)"),
                x, mobY - 10, 0xFFFFFFFF, true);
    }

    // ── Composite pipelines ───────────────────────────────────────────────

    private static void runCombinedPass(int sourceTexId,
                                        int rawSilhouetteTexId,
                                        IntermediateFramebuffer intermediateFb,
                                        Minecraft mc,
                                        ShaderInstance dilateH,
                                        ShaderInstance dilateV,
                                        float outerRadius,
                                        float innerRadius,
                                        float innerAlpha,
                                        float bloomStrength,
                                        boolean bloomPrimaryWorld) {
        PlayerMaskFramebuffer playerMaskFb = PlayerMaskFramebuffer.get();
        boolean maskActive = playerMaskFb.hasContent();
        // Horizontal dilation into the intermediate framebuffer.
        intermediateFb.bindOnly();
        RenderSystem.setShaderTexture(0, sourceTexId);
        // A uniform is set only if the shader declares it. A shader without that uniform gets null
        // here and the setting is skipped.
        if (dilateH.getUniform("OutlineRadius") != null) {
            dilateH.getUniform("OutlineRadius").set(outerRadius);
        }
        // Blending is off for the horizontal pass, so the intermediate target is overwritten
        // rather than accumulated.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(OutlineShaders::dilateH);
        drawFullscreenQuad();

        // Vertical dilation and composite onto the main target.
        mc.getMainRenderTarget().bindWrite(false);
        RenderSystem.setShaderTexture(0, intermediateFb.getTarget().getColorTextureId());
        // Texture units: 0 is the horizontal result, 1 the dilation source, 2 the player mask, 3
        // the raw silhouette, 4 the mob mask and 5 the item depth.
        RenderSystem.setShaderTexture(1, sourceTexId);
        RenderSystem.setShaderTexture(2, playerMaskFb.getTarget().getColorTextureId());
        RenderSystem.setShaderTexture(3, rawSilhouetteTexId);
        MobBodyMaskFramebuffer mobMaskFb = MobBodyMaskFramebuffer.get();
        // Mob body occlusion only applies to the world group, when enabled and the mask has content.
        boolean mobMaskActive = bloomPrimaryWorld && OutlineConfig.mobBodyOcclusion && mobMaskFb.hasContent();
        RenderSystem.setShaderTexture(4, mobMaskFb.getTarget().getColorTextureId());
        RenderSystem.setShaderTexture(5, ItemDepthFramebuffer.get().getTarget().getColorTextureId());
        if (dilateV.getUniform("MobMaskActive") != null) {
            dilateV.getUniform("MobMaskActive").set(mobMaskActive ? 1f : 0f);
        }
        if (dilateV.getUniform("OutlineColor") != null) {
            dilateV.getUniform("OutlineColor").set(activeR, activeG, activeB);
        }
        if (dilateV.getUniform("OutlineRadius") != null) {
            dilateV.getUniform("OutlineRadius").set(outerRadius);
        }
        if (dilateV.getUniform("SolidRadius") != null) {
            dilateV.getUniform("SolidRadius").set(innerRadius);
        }
        if (dilateV.getUniform("OutlineAlpha") != null) {
            dilateV.getUniform("OutlineAlpha").set(innerAlpha);
        }
        if (dilateV.getUniform("GlowStrength") != null) {
            dilateV.getUniform("GlowStrength").set(bloomStrength);
        }
        if (dilateV.getUniform("PlayerMaskActive") != null) {
            dilateV.getUniform("PlayerMaskActive").set(maskActive ? 1f : 0f);
        }
        if (dilateV.getUniform("DistanceFade") != null) {
            dilateV.getUniform("DistanceFade").set(OutlineConfig.distanceFade);
        }
        if (dilateV.getUniform("Blur") != null) {
            dilateV.getUniform("Blur").set(OutlineConfig.blur);
        }
        // Diagonal-corner ring sharpening toggle.
        if (dilateV.getUniform("Sharpness") != null) {
            dilateV.getUniform("Sharpness") .set(OutlineConfig.sharpCorners ? 1f : 0f);
        }

        RenderSystem.enableBlend();
        // The source is added unscaled and the destination is scaled by one minus source alpha.
        // The shader output is therefore blended as premultiplied colour over the scene.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(OutlineShaders::dilateV);
        drawFullscreenQuad();
    }

    // ── Low-level helpers ─────────────────────────────────────────────────

    private static void drawFullscreenQuad() {
        Tesselator tess = Tesselator.getInstance();
        BufferBuilder bb = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Vertices sit at the clip-space corners with UVs 0..1. The quad covers the screen only
        // while the matrices or the active shader leave positions unchanged.
        bb.addVertex(-1f, -1f, 0f).setUv(0f, 0f);
        bb.addVertex( 1f, -1f, 0f).setUv(1f, 0f);
        bb.addVertex( 1f,  1f, 0f).setUv(1f, 1f);
        bb.addVertex(-1f,  1f, 0f).setUv(0f, 1f);
        MeshData mesh = bb.build();
        if (mesh != null) {
            try { BufferUploader.drawWithShader(mesh); }
            catch (Throwable t) {
                CytaDor.LOGGER.warn("AS-Outline: fullscreen quad draw failed: {}",
                        t.toString());
            }
        }
    }
}
