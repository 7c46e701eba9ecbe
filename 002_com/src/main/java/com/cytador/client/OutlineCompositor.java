/*
 * Composites screen-space outlines and hand-held enchant particles onto the main framebuffer once
 * per frame. Silhouette rendering elsewhere calls markRendered. The composite then runs either
 * from applyCompositeEarly or, as a fallback, from onGuiPre, which also resets the per-frame flags
 * and discards deferred mask data when nothing was marked. runCompositeLogic flushes deferred
 * masks and occluders, then runRingPasses denoises the silhouette and drives runCombinedPass: a
 * horizontal dilation into an intermediate target, then a vertical pass that blends ring and glow
 * onto the main target. Hand particles are drawn into their own framebuffer by
 * renderHandParticlesToFb and added to the scene in onGuiPre, while onGuiPost draws debug
 * previews.
 */
package com.cytador.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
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
import com.cytador.client.gl.GlProgram;
import com.cytador.client.gl.PostShaders;
import com.cytador.client.gl.ScreenQuad;
import com.cytador.client.particle.BewlrSpawnMask;
import com.cytador.client.particle.GlowEnchantParticle;
import com.cytador.client.particle.HandParticleRenderer;
import com.cytador.client.particle.ParticleGlowCompositor;
import com.cytador.client.particle.ParticleItemMatrix;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5498;
import net.minecraft.class_757;
import net.minecraft.class_765;
import net.minecraft.class_8251;
import net.minecraft.class_9779;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

public final class OutlineCompositor {

    /**
     * Set by markRendered during world rendering and reset in onGuiPre; it gates both composite
     * entry points.
     */
    private static boolean silhouetteRenderedThisFrame = false;
    /**
     * Records at onGuiPre whether the frame just ended had a silhouette; only the debug overlay
     * label reads it.
     */
    private static boolean silhouetteCapturedLastFrame = false;
    /**
     * Keeps the composite to one run per frame: applyCompositeEarly sets it, and onGuiPre skips
     * its fallback run when it is set and then clears it.
     */
    private static boolean compositeAppliedThisFrame   = false;
    /**
     * Outline colour passed to the vertical dilation shader as OutlineColor; these defaults apply
     * until setActiveColor is first called.
     */
    private static float activeR = 1.0f, activeG = 0.4f, activeB = 0.9f;

    /**
     * Floored at 0.5 by setItemDistance.
     */
    private static float lastItemDistance = 1.0f;
    private static final float REFERENCE_DISTANCE = 5.0f;

    /**
     * Pairs renderHandParticlesToFb with blitHandParticles: it is set when particles are drawn
     * offscreen and cleared when they are blitted. So at most one render happens between two
     * blits, and a blit only follows a render.
     */
    private static volatile boolean handParticlesPending = false;

    private OutlineCompositor() {}

    /**
     * Renders hand glow and hand enchant particles into HandParticleFramebuffer rather than the
     * current target; blitHandParticles composites the result later from onGuiPre. Everything
     * changed here (Iris phase and bypass, model-view matrix, bound framebuffer) is restored in
     * finally, even when rendering throws.
     */
    public static void renderHandParticlesToFb(
            class_4184 camera, float partialTick,
            class_765 lightmap) {
        // The flag is set before rendering, so a failed render still leaves it true and the
        // cleared buffer is blitted as usual.
        if (handParticlesPending) return;
        handParticlesPending = true;

        class_310 mc = class_310.method_1551();
        // The queried binding is handed back to _glBindFramebuffer in finally, so the caller's
        // framebuffer is bound again afterwards.
        int prevFb = GL11.glGetInteger(0x8CA6);
        Object savedPhase = IrisCompat.setPhaseNone();
        boolean savedBypass = IrisCompat.setBypass(true);
        boolean punchy = PunchyCompat.isActive();

        Matrix4fStack mv = RenderSystem.getModelViewStack();
        boolean pushed = false;
        try {
            HandParticleFramebuffer hpFb = HandParticleFramebuffer.get();
            hpFb.clearAndBind();

            // With Punchy active, the model-view is replaced by the camera's rotation-only view.
            // pushed records this so finally pops only what was pushed.
            if (punchy) {
                mv.pushMatrix();
                mv.set(buildCameraView(camera));
                RenderSystem.applyModelViewMatrix();
                pushed = true;
            }

            ParticleGlowCompositor
                    .renderGlow(mc, camera, partialTick, lightmap);
            // Binds the particle target again before the hand pass, so hand particles go into the
            // same buffer as the glow.
            hpFb.getTarget().method_1235(true);
            // renderHandPass is cleared in the inner finally, so a throw from the renderer cannot
            // leave GlowEnchantParticle in hand-pass mode.
            GlowEnchantParticle.renderHandPass = true;
            try {
                HandParticleRenderer.renderWithBorrowed(
                        mc.field_1713, lightmap, camera, partialTick,
                        GlowEnchantParticle.GLOW_ENCHANT_HAND);
            } finally {
                GlowEnchantParticle.renderHandPass = false;
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: hand particle FB render failed: {}", t.toString());
        } finally {
            if (pushed) { mv.popMatrix(); RenderSystem.applyModelViewMatrix(); }
            IrisCompat.restoreBypass(savedBypass);
            IrisCompat.restorePhase(savedPhase);
            GlStateManager._glBindFramebuffer(36160, prevFb);
        }
    }

    // Rotation-only view matrix built from the camera's basis vectors.
    private static Matrix4f buildCameraView(
            class_4184 camera) {
        Vector3f lk = camera.method_19335();
        Vector3f lf = camera.method_35689();
        Vector3f up = camera.method_19336();
        Matrix4f m = new Matrix4f();
        // The JOML mColumnRow setters fill the upper 3x3 rows with -lf, up and -lk. The
        // translation column keeps identity's zeros, so positions are rotated but never shifted by
        // the camera position.
        m.m00(-lf.x());      m.m10(-lf.y());      m.m20(-lf.z());
        m.m01(up.x());      m.m11(up.y());      m.m21(up.z());
        m.m02(-lk.x());       m.m12(-lk.y());       m.m22(-lk.z());
        return m;
    }

    public static void markRendered() {
        silhouetteRenderedThisFrame = true;
    }

    public static boolean wasMarkedThisFrame() {
        return silhouetteRenderedThisFrame;
    }

    /**
     * Copied from silhouetteRenderedThisFrame at each onGuiPre. It starts true, so the first frame
     * counts as active before any onGuiPre has run.
     */
    private static boolean ringUsedLastFrame = true;

    /**
     * True when the ring style is configured, or when the previous frame had a silhouette.
     */
    public static boolean ringPathActive() {
        return com.cytador.client.OutlineConfig.outlineStyle
                == com.cytador.client.OutlineConfig.OutlineStyle.RING
                || ringUsedLastFrame;
    }

    public static void setActiveColor(float r, float g, float b) {
        activeR = r; activeG = g; activeB = b;
    }

    public static void setItemDistance(float distance) {
        // Example: 0.2 becomes 0.5, while 3.0 is kept.
        lastItemDistance = Math.max(0.5f, distance);
    }

    /**
     * Runs the composite as soon as a silhouette exists, unless Iris's deferred outline mode is in
     * use; in that mode the composite is left to onGuiPre.
     */
    public static void applyCompositeEarly() {
        if (!silhouetteRenderedThisFrame) return;
        if (compositeAppliedThisFrame) return;

        if (IrisCompat.useDeferredOutline()) return;

        // Set before running, so onGuiPre will not run the composite again this frame even if it
        // throws.
        compositeAppliedThisFrame = true;
        runCompositeLogic();
    }

    /**
     * Frame boundary before GUI drawing. A frame that marked the silhouette but took the deferred
     * path gets its composite here. A frame that marked nothing drops all deferred player, mob and
     * silhouette data and resets both mask framebuffers, so queued data never reaches a later
     * frame.
     */
    public static void onGuiPre(class_332 guiGraphics, class_9779 deltaTracker) {
        ringUsedLastFrame = silhouetteRenderedThisFrame;
        if (silhouetteRenderedThisFrame) {
            silhouetteRenderedThisFrame = false;
            silhouetteCapturedLastFrame = true;
            if (!compositeAppliedThisFrame) {
                runCompositeLogic();
            }
            compositeAppliedThisFrame = false;
        } else {
            compositeAppliedThisFrame = false;
            silhouetteCapturedLastFrame = false;
            PlayerMaskRenderer.clearDeferredMobBodies();
            PlayerMaskRenderer.clearDeferredPlayerMask();
            DeferredSilhouette.clear();
            PlayerMaskFramebuffer.get().reset();
            MobBodyMaskFramebuffer.get().reset();
        }

        // Runs in both branches, so pending hand particles are added even on frames without a
        // silhouette.
        blitHandParticles();
    }

    /**
     * Additively blends the hand particle texture over the whole target bound below.
     */
    private static void blitHandParticles() {
        if (!handParticlesPending) return;
        handParticlesPending = false;

        class_310 mc = class_310.method_1551();
        // Binds the same target that runCombinedPass uses for its final pass.
        mc.method_1522().method_1235(false);

        // The projection is copied because setProjectionMatrix below replaces it; finally restores
        // the copy.
        Matrix4f savedProj =
                new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        // Identity model-view and projection make the quad's -1..1 corners land exactly on the
        // viewport edges.
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(
                new Matrix4f(), class_8251.field_43361);

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // ONE, ONE blending adds particle colours onto the scene, so black texels in the particle
        // buffer leave the scene unchanged.
        RenderSystem.blendFunc(
                GlStateManager.class_4535.ONE,
                GlStateManager.class_4534.ONE);
        RenderSystem.setShader(
                class_757::method_34542);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShaderTexture(0,
                HandParticleFramebuffer.get().getTarget().method_30277());

        try {
            drawFullscreenQuad();
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: hand particle blit failed: {}", t.toString());
        } finally {
            // Matrices, blend function and depth state are restored even when the draw throws.
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(
                    savedProj, class_8251.field_43361);
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Order matters here. Shaders are checked first, then the outline setting. Deferred masks and
     * occluders are flushed before any ring pass samples them, and the mask framebuffers are reset
     * only after all passes.
     */
    private static void runCompositeLogic() {
        long rbT0 = PerfProbe.start();
        try {
        GlProgram dilateH = PostShaders.dilateH();
        GlProgram dilateV = PostShaders.dilateV();

        // Without both dilation shaders no outline can be drawn, so this frame's deferred data is
        // dropped and the masks are reset rather than carried into the next frame.
        if (dilateH == null || dilateV == null) {
            DeferredSilhouette.clear();
            PlayerMaskRenderer.clearDeferredMobBodies();
            PlayerMaskRenderer.clearDeferredPlayerMask();
            PlayerMaskFramebuffer.get().reset();
            MobBodyMaskFramebuffer.get().reset();
            return;
        }

        // With screen-space outlines off, the same data is dropped and blend and depth state
        // return to their defaults.
        if (!com.cytador.client.OutlineConfig.screenSpaceOutline) {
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

        class_310 mc = class_310.method_1551();
        OutlineFramebuffer silhouetteFb   = OutlineFramebuffer.get();
        IntermediateFramebuffer intermediateFb = IntermediateFramebuffer.get();

        // The deferred player mask is flushed only in Iris deferred mode. Mob bodies, first-person
        // item occluders and world item depth are flushed in both modes.
        if (IrisCompat.useDeferredOutline()) {
            PlayerMaskRenderer.flushDeferredPlayerMask();
        }
        PlayerMaskRenderer.flushDeferredMobBodies();
        DeferredSilhouette.renderFpItemsAsOccluders();
        DeferredSilhouette.renderWorldItemDepth();

        // In deferred mode the world and first-person groups are composited separately, each only
        // when its flush reports content. worldGroup tells runCombinedPass whether mob body
        // occlusion may apply, and a spawn mask capture follows each group.
        if (IrisCompat.useDeferredOutline()) {
            if (DeferredSilhouette.flushWorld()) {
                runRingPasses(silhouetteFb, intermediateFb, mc,
                        dilateH, dilateV, true);
                rbCaptureBewlrSpawnMask(silhouetteFb, Boolean.TRUE);
            }
            if (DeferredSilhouette.flushFp()) {
                runRingPasses(silhouetteFb, intermediateFb, mc,
                        dilateH, dilateV, false);
                rbCaptureBewlrSpawnMask(silhouetteFb, Boolean.FALSE);
            }
        } else {
            // Otherwise one pass treats everything as the world group, and null lets the spawn
            // mask capture run without a group check.
            runRingPasses(silhouetteFb, intermediateFb, mc,
                    dilateH, dilateV, true);
            rbCaptureBewlrSpawnMask(silhouetteFb, null);
            DeferredSilhouette.clear();
        }

        // Resets the blend state that runCombinedPass leaves enabled, after every ring pass has
        // run.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        PlayerMaskFramebuffer.get().reset();
        MobBodyMaskFramebuffer.get().reset();
        } finally {
            PerfProbe.end(PerfProbe.Slot.COMPOSITE, rbT0);
        }
    }

    /**
     * Derives pass parameters from OutlineConfig and runs one or two combined passes. Example:
     * radius 2, intensity 1.5 and glow on with glowAmount 2 give glowRadius 7, ringOpacity 1 and
     * glowStrength 1 in the first pass, then a glow-only pass with radius 9.8 and strength 0.4.
     */
    private static void runRingPasses(OutlineFramebuffer silhouetteFb,
                                      IntermediateFramebuffer intermediateFb,
                                      class_310 mc,
                                      GlProgram dilateH, GlProgram dilateV,
                                      boolean worldGroup) {
        long rbT0 = PerfProbe.start();
        try {
        // Radius is floored at 1 and intensity at 0, so zero or negative config values still give
        // a defined pass.
        float radius = Math.max(1.0f, com.cytador.client.OutlineConfig.radius);
        float intensity = Math.max(0.0f, com.cytador.client.OutlineConfig.intensity);
        float glowRadius = radius * 3.5f;

        GlProgram denoise = PostShaders.silhouetteDenoise();
        int sourceTexId = silhouetteFb.getTarget().method_30277();
        // When the denoise shader exists, the silhouette is filtered into
        // DenoisedSilhouetteFramebuffer and that texture becomes the dilation source. The raw
        // silhouette is still passed separately to the vertical pass.
        if (denoise != null) {
            DenoisedSilhouetteFramebuffer denoisedFb = DenoisedSilhouetteFramebuffer.get();
            denoisedFb.clearAndBind();
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            denoise.use();
            denoise.sampler("Sampler0", 0, silhouetteFb.getTarget().method_30277());
            ScreenQuad.draw();
            sourceTexId = denoisedFb.getTarget().method_30277();
        }
        int rawSilhouetteTexId = silhouetteFb.getTarget().method_30277();

        boolean glow = com.cytador.client.OutlineConfig.outlineGlow;
        float glowAmount = Math.max(0.0f, com.cytador.client.OutlineConfig.glowAmount);
        float ringOpacity = Math.min(1.0f, intensity);
        float glowStrength = glow ? glowAmount * 0.5f : 0.0f;

        runCombinedPass(sourceTexId, rawSilhouetteTexId, intermediateFb, mc, dilateH, dilateV,
                glowRadius, radius, ringOpacity, glowStrength, worldGroup);

        // This second pass sets solid radius and ring opacity to zero, so it adds only wider glow.
        // It runs only when glowAmount exceeds 1, and its strength grows by 0.4 per unit above 1.
        if (glow && glowAmount > 1.0f) {
            float bloom = (glowAmount - 1.0f) * 0.4f;
            runCombinedPass(sourceTexId, rawSilhouetteTexId, intermediateFb, mc, dilateH, dilateV,
                    glowRadius * 1.4f, 0.0f, 0.0f, bloom, worldGroup);
        }
        } finally {
            PerfProbe.end(PerfProbe.Slot.RING, rbT0);
        }
    }

    /**
     * Finishes the frame's spawn mask and perf probe work on every call. If debugShowSilhouette is
     * set, it then draws previews of the silhouette, player mask and mob body mask near the
     * top-right corner.
     */
    public static void onGuiPost(class_332 gg) {
        if (com.cytador.client.OutlineConfig.debugSpawnMask) {
            BewlrSpawnMask.debugRender(gg,
                    gg.method_51421(), gg.method_51443());
        }
        BewlrSpawnMask.finImage();

        PerfProbe.endFrame();
        PerfProbe.render(gg);

        if (!com.cytador.client.OutlineConfig.debugShowSilhouette) return;

        int screenW = gg.method_51421();
        int screenH = gg.method_51443();
        // Preview width is at most 220 and at most a third of the screen, and the height keeps the
        // screen's aspect ratio. Example: 1920x1080 gives boxW 220, boxH 123 and x 1694. Math.max
        // avoids dividing by a zero width.
        int boxW = Math.min(220, screenW / 3);
        int boxH = (boxW * screenH) / Math.max(1, screenW);
        int x = screenW - boxW - 6;
        int y = 30;

        OutlineFramebuffer silhouetteFb = OutlineFramebuffer.get();

        // A white rectangle one pixel larger is drawn first, then the black fill on top, leaving a
        // border; transparent texels then show as black.
        gg.method_25294(x - 1, y - 1, x + boxW + 1, y + boxH + 1, 0xFFFFFFFF);
        gg.method_25294(x, y, x + boxW, y + boxH, 0xFF000000);

        class_4587 matrices = gg.method_51448();
        Matrix4f m = matrices.method_23760().method_23761();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(
                class_757::method_34542);
        RenderSystem.setShaderTexture(0, silhouetteFb.getTarget().method_30277());
        class_289 tess = class_289.method_1348();
        class_287 bb = tess.method_60827(
                class_293.class_5596.field_27382,
                class_290.field_1585);
        // The bottom edge takes v=0 because OpenGL framebuffer textures start at the bottom row,
        // so the preview appears upright.
        bb.method_22918(m, x,        y + boxH, 0).method_22913(0f, 0f);
        bb.method_22918(m, x + boxW, y + boxH, 0).method_22913(1f, 0f);
        bb.method_22918(m, x + boxW, y,        0).method_22913(1f, 1f);
        bb.method_22918(m, x,        y,        0).method_22913(0f, 1f);
        class_9801 mesh = bb.method_60794();
        if (mesh != null) {
            try {
                class_286.method_43433(mesh);
            } catch (Throwable t) {
                CytaDor.LOGGER.warn("AS-Outline: debug overlay draw failed: {}", t.toString());
            }
        }
        // The silhouette label reads silhouetteCapturedLastFrame, because onGuiPre has already
        // cleared this frame's flag; the other two labels ask their framebuffer directly.
        gg.method_51433(
                class_310.method_1551().field_1772,
                "§dAS-Outline silhouette"
                        + (silhouetteCapturedLastFrame ? " §a(active)" : " §c(empty)"),
                x, y - 10, 0xFFFFFFFF, true);

        // Each further panel sits boxH + 16 below the previous one, leaving room for its label.
        int maskY = y + boxH + 16;
        PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
        boolean maskFilled = maskFb.hasContent();
        gg.method_25294(x - 1, maskY - 1, x + boxW + 1, maskY + boxH + 1, 0xFFFFFFFF);
        gg.method_25294(x, maskY, x + boxW, maskY + boxH, 0xFF000000);
        RenderSystem.setShader(
                class_757::method_34542);
        RenderSystem.setShaderTexture(0, maskFb.getTarget().method_30277());
        class_287 bb2 = tess.method_60827(
                class_293.class_5596.field_27382,
                class_290.field_1585);
        bb2.method_22918(m, x,        maskY + boxH, 0).method_22913(0f, 0f);
        bb2.method_22918(m, x + boxW, maskY + boxH, 0).method_22913(1f, 0f);
        bb2.method_22918(m, x + boxW, maskY,        0).method_22913(1f, 1f);
        bb2.method_22918(m, x,        maskY,        0).method_22913(0f, 1f);
        class_9801 mesh2 = bb2.method_60794();
        if (mesh2 != null) {
            try {
                class_286.method_43433(mesh2);
            } catch (Throwable ignored) {}
        }
        gg.method_51433(
                class_310.method_1551().field_1772,
                "§dAS-Outline player mask"
                        + (maskFilled ? " §a(active)" : " §c(empty)"),
                x, maskY - 10, 0xFFFFFFFF, true);

        int mobY = maskY + boxH + 16;
        MobBodyMaskFramebuffer mobFb = MobBodyMaskFramebuffer.get();
        boolean mobFilled = mobFb.hasContent();
        gg.method_25294(x - 1, mobY - 1, x + boxW + 1, mobY + boxH + 1, 0xFFFFFFFF);
        gg.method_25294(x, mobY, x + boxW, mobY + boxH, 0xFF000000);
        RenderSystem.setShader(
                class_757::method_34542);
        RenderSystem.setShaderTexture(0, mobFb.getTarget().method_30277());
        class_287 bb3 = tess.method_60827(
                class_293.class_5596.field_27382,
                class_290.field_1585);
        bb3.method_22918(m, x,        mobY + boxH, 0).method_22913(0f, 0f);
        bb3.method_22918(m, x + boxW, mobY + boxH, 0).method_22913(1f, 0f);
        bb3.method_22918(m, x + boxW, mobY,        0).method_22913(1f, 1f);
        bb3.method_22918(m, x,        mobY,        0).method_22913(0f, 1f);
        class_9801 mesh3 = bb3.method_60794();
        if (mesh3 != null) {
            try {
                class_286.method_43433(mesh3);
            } catch (Throwable ignored) {}
        }
        gg.method_51433(
                class_310.method_1551().field_1772,
                "§dAS-Outline occluder depth"
                        + (mobFilled ? " §a(active)" : " §c(empty)"),
                x, mobY - 10, 0xFFFFFFFF, true);
    }

    /**
     * Separable dilation. The horizontal pass writes into the intermediate target with blending
     * off. The vertical pass reads that result, combines it with the source, raw silhouette,
     * player mask, mob mask and item depth textures, and blends onto the main target. Blending is
     * left enabled; runCompositeLogic resets it after all passes.
     */
    private static void runCombinedPass(int sourceTexId, int rawSilhouetteTexId,
                                        IntermediateFramebuffer intermediateFb,
                                        class_310 mc,
                                        GlProgram dilateH, GlProgram dilateV,
                                        float dilationRadius,
                                        float solidRadius,
                                        float ringOpacity,
                                        float glowStrength,
                                        boolean worldGroup) {
        PlayerMaskFramebuffer playerMaskFb = PlayerMaskFramebuffer.get();
        boolean maskActive = playerMaskFb.hasContent();

        intermediateFb.bindOnly();
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        dilateH.use();
        dilateH.sampler("Sampler0", 0, sourceTexId);
        dilateH.set("OutlineRadius", dilationRadius);
        ScreenQuad.draw();

        mc.method_1522().method_1235(false);
        dilateV.use();
        dilateV.sampler("Sampler0",    0, intermediateFb.getTarget().method_30277());
        dilateV.sampler("Sampler1",      1, sourceTexId);
        dilateV.sampler("Sampler2", 2, playerMaskFb.getTarget().method_30277());
        dilateV.sampler("Sampler3", 3, rawSilhouetteTexId);
        MobBodyMaskFramebuffer mobMaskFb = MobBodyMaskFramebuffer.get();
        // Mob body occlusion applies only to the world group, only when enabled in config, and
        // only when the mask has content. The texture is bound regardless, and MobMaskActive tells
        // the shader whether to use it.
        boolean mobMaskActive = worldGroup
                && com.cytador.client.OutlineConfig.mobBodyOcclusion
                && mobMaskFb.hasContent();
        dilateV.sampler("Sampler4", 4, mobMaskFb.getTarget().method_30277());
        dilateV.sampler("Sampler5", 5, ItemDepthFramebuffer.get().getTarget().method_30277());
        dilateV.set("MobMaskActive", mobMaskActive ? 1.0f : 0.0f);
        dilateV.set("OutlineColor",         activeR, activeG, activeB);
        dilateV.set("OutlineRadius",     dilationRadius);
        dilateV.set("SolidRadius",       solidRadius);
        dilateV.set("OutlineAlpha",           ringOpacity);
        dilateV.set("GlowStrength",            glowStrength);
        dilateV.set("PlayerMaskActive",          maskActive ? 1.0f : 0.0f);
        dilateV.set("DistanceFade",   com.cytador.client.OutlineConfig.distanceFade);
        dilateV.set("Blur", com.cytador.client.OutlineConfig.blur);
        dilateV.set("Sharpness", com.cytador.client.OutlineConfig.sharpCorners ? 1.0f : 0.0f);

        // ONE, ONE_MINUS_SRC_ALPHA composites premultiplied shader output over the scene.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(
                GlStateManager.class_4535.ONE,
                GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
        ScreenQuad.draw();
    }

    /**
     * Draws a textured quad with corners at -1 and 1, which fills the viewport only under the
     * identity matrices set by blitHandParticles. A null mesh is skipped, and a draw failure is
     * logged rather than thrown.
     */
    private static void drawFullscreenQuad() {
        class_289 tess = class_289.method_1348();
        class_287 bb = tess.method_60827(
                class_293.class_5596.field_27382,
                class_290.field_1585);
        bb.method_22912(-1f, -1f, 0f).method_22913(0f, 0f);
        bb.method_22912( 1f, -1f, 0f).method_22913(1f, 0f);
        bb.method_22912( 1f,  1f, 0f).method_22913(1f, 1f);
        bb.method_22912(-1f,  1f, 0f).method_22913(0f, 1f);
        class_9801 mesh = bb.method_60794();
        if (mesh != null) {
            try {
                class_286.method_43433(mesh);
            } catch (Throwable t) {
                CytaDor.LOGGER.warn("AS-Outline: fullscreen quad draw failed: {}", t.toString());
            }
        }
    }

    /**
     * groupeMonde is null when both groups were composited together. Otherwise capture runs only
     * after the group matching Punchy (world group when Punchy is active, first-person group when
     * not), so it happens at most once per composite.
     */
    private static void rbCaptureBewlrSpawnMask(OutlineFramebuffer silhouetteFb, Boolean groupeMonde) {
        if (!com.cytador.client.OutlineConfig.enchantParticles) return;
        if (groupeMonde != null
                && groupeMonde.booleanValue() != PunchyCompat.isActive()) return;
        if (!BewlrSpawnMask.captureAutorisee()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // Returns unless method_31044() equals class_5498.field_26664.
        if (mc.field_1690.method_31044() != class_5498.field_26664) return;

        // With Punchy active, both hands use the frozen Punchy poses instead of the
        // ParticleItemMatrix hand poses.
        boolean punchy = PunchyCompat.isActive();
        rbCaptureHand(silhouetteFb, true,
                rbIsBewlrOutlined(mc, mc.field_1724.method_6047()),
                punchy ? ParticleItemMatrix.punchyMainPoseFrozen
                        : ParticleItemMatrix.mainHand);
        rbCaptureHand(silhouetteFb, false,
                rbIsBewlrOutlined(mc, mc.field_1724.method_6079()),
                punchy ? ParticleItemMatrix.punchyOffPoseFrozen
                        : ParticleItemMatrix.offHand);
    }

    /**
     * A hand that is not outlined or has no pose gets its slot cleared, so a mask captured on an
     * earlier frame is not reused.
     */
    private static void rbCaptureHand(OutlineFramebuffer silhouetteFb, boolean isMainhand,
                                      boolean contouree, Matrix4f pose) {
        if (!contouree || pose == null) {
            BewlrSpawnMask.clearSlot(isMainhand);
            return;
        }
        long rbT0 = PerfProbe.start();
        try {
            // Prefers the projection recorded by DeferredSilhouette and falls back to
            // ParticleItemMatrix.handProj when none has been recorded.
            Matrix4f proj = DeferredSilhouette.lastFpProj != null
                    ? DeferredSilhouette.lastFpProj
                    : ParticleItemMatrix.handProj;
            BewlrSpawnMask.capture(silhouetteFb, pose, proj, isMainhand);
        } finally {
            PerfProbe.end(PerfProbe.Slot.SPAWN_MASK, rbT0);
        }
    }

    /**
     * True only for a non-empty stack that OutlineTargets accepts and whose model
     * BewlrSpawnMask.needsDeproject reports. Any exception from the model lookup counts as false,
     * so one failing item does not abort the capture.
     */
    private static boolean rbIsBewlrOutlined(class_310 mc,
                                             class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (!OutlineTargets.shouldOutline(stack)) return false;
        try {
            class_1087 model =
                    mc.method_1480().method_4019(stack, mc.field_1687, mc.field_1724,
                            0);
            return BewlrSpawnMask.needsDeproject(model);
        } catch (Throwable t) {
            return false;
        }
    }
}
