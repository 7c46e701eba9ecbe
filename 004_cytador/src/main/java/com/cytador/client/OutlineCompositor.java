/*
 * Draws a screen-space outline ring and optional glow around silhouettes that were drawn into an
 * outline framebuffer earlier in the frame, and blends hand particles from their own framebuffer
 * onto Minecraft's main target. Other code calls markRendered and setActiveColor. Without an Iris
 * shader pack, applyCompositeEarly runs the composite; otherwise onRenderGuiPre runs it just
 * before the GUI. The composite flushes deferred masks and occluders, can denoise the silhouette,
 * dilates it horizontally into an intermediate framebuffer, dilates it vertically onto the main
 * target, then resets the mask framebuffers. Static flags carry per-frame state between these
 * entry points, and onRenderGuiPost draws optional debug previews.
 */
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

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@EventBusSubscriber(modid = "astoutline", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class OutlineCompositor {
    /**
     * Only static members are used, so the private constructor blocks instantiation.
     */
    private OutlineCompositor() {}

    /**
     * Set by markRendered and cleared at the start of onRenderGuiPre, so it covers the time from
     * the silhouette draw to the next GUI pre event.
     */
    private static boolean silhouetteRenderedThisFrame = false;
    /**
     * Read only by the debug overlay label; it holds whether the most recent GUI pre event found a
     * silhouette.
     */
    private static boolean silhouetteCapturedLastFrame = false;
    /**
     * Stops a second composite in the same frame after applyCompositeEarly has already run;
     * onRenderGuiPre clears it in both branches.
     */
    private static boolean compositeAppliedThisFrame = false;
    /**
     * Outline colour sent to the dilate-V OutlineColor uniform; it stays (1, 0.4, 0.9) until
     * setActiveColor is called.
     */
    private static float activeR = 1.0f;
    private static float activeG = 0.4f;
    private static float activeB = 0.9f;
    private static float lastItemDistance = 1.0f;
    private static final float REFERENCE_DISTANCE = 5.0f;

    /**
     * While true, later calls to renderHandParticlesToFb return at once, so at most one
     * hand-particle render waits for each blit in blitHandParticles.
     */
    private static volatile boolean handParticlesPending = false;

    // Renders glow and hand-pass particles into the hand particle framebuffer; the result is
    // blended onto the main target later in blitHandParticles().
    public static void renderHandParticlesToFb(Camera camera, float partialTick, LightTexture light) {
        // The flag is set before the try, so a render that throws still counts as pending, and the
        // blit draws whatever the framebuffer holds.
        if (handParticlesPending) return;
        handParticlesPending = true;

        Minecraft mc = Minecraft.getInstance();
        // Saves the framebuffer bound on entry so the finally block can rebind it after the
        // particle passes bind their own targets.
        int prevFb = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        // Clears the Iris phase for the duration of the pass; the returned token is passed back to
        // restorePhase in the finally block.
        Object prevPhase = IrisCompat.setPhaseNone();
        // With Punchy active, the particle pass runs with a camera-rotation model-view matrix,
        // which is popped again in the finally block.
        boolean punchy = PunchyCompat.isActive();
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        // Records whether a matrix was pushed, so the finally block pops only what was pushed,
        // even if an exception comes first.
        boolean pushed = false;
        try {
            var hpFb = com.cytador.client.HandParticleFramebuffer.get();
            hpFb.clearAndBind();

            if (punchy) {
                mvStack.pushMatrix();
                mvStack.set(buildCameraView(camera));
                // Uploads the new model-view matrix to RenderSystem; changing the stack alone does
                // not affect drawing.
                RenderSystem.applyModelViewMatrix();
                pushed = true;
            }

            // Glow first, then the hand-pass particles into the hand particle framebuffer.
            ParticleGlowCompositor.renderGlow(mc, camera, partialTick, light);

            // renderGlow runs between the first bind and this draw, so the hand particle target is
            // bound again for writing before the particles are drawn.
            hpFb.getTarget().bindWrite(true);
            // The static flag is raised only around this render call, and the inner finally lowers
            // it even if rendering throws.
            GlowEnchantParticle.renderHandPass = true;
            try {
                // The type predicate limits this render to GLOW_ENCHANT_HAND particles, so other
                // particle types are left out of this framebuffer.
                mc.particleEngine.render(light, camera, partialTick, null,
                    type -> type == GlowEnchantParticle.GLOW_ENCHANT_HAND);
            } finally {
                GlowEnchantParticle.renderHandPass = false;
            }
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: hand particle FB render failed: {}", t.toString());
        } finally {
            if (pushed) {
                mvStack.popMatrix();
                RenderSystem.applyModelViewMatrix();
            }
            IrisCompat.restorePhase(prevPhase);
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFb);
        }
    }

    // Rotation-only view matrix built from the camera's left, up and look vectors.
    private static Matrix4f buildCameraView(Camera camera) {
        Vector3f lk = camera.getLookVector();
        Vector3f lf = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        Matrix4f m = new Matrix4f();
        // The rows are the negated left vector, the up vector and the negated look vector. A world
        // direction is therefore mapped into camera space looking down -Z, and the translation
        // stays zero from the identity matrix.
        m.m00(-lf.x()); m.m10(-lf.y()); m.m20(-lf.z());
        m.m01( up.x()); m.m11( up.y()); m.m21( up.z());
        m.m02(-lk.x()); m.m12(-lk.y()); m.m22(-lk.z());
        return m;
    }

    // Captures the spawn mask from the silhouette framebuffer for the held item (main hand
    // first, then off hand) whose model needs deprojecting. First person only, and gated on
    // enchantParticles so nothing runs when the feature is off.
    private static void rbCaptureBewlrSpawnMask(com.cytador.client.OutlineFramebuffer silhouetteFb) {
        if (!com.cytador.client.OutlineConfig.enchantParticles) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Both player and level are needed for the model lookup in rbIsBewlrOutlined.
        if (mc.player == null || mc.level == null) return;
        if (mc.options.getCameraType() != net.minecraft.client.CameraType.FIRST_PERSON) return;
        boolean punchy = com.cytador.client.PunchyCompat.isActive();
        org.joml.Matrix4f m = null;
        // The main hand wins: the off hand is checked only when the main hand does not match, so
        // each call captures at most once.
        if (rbIsBewlrOutlined(mc, mc.player.getMainHandItem())) {
            // With Punchy active, the frozen pose matrices are used instead of the live hand
            // matrices.
            m = punchy ? com.cytador.client.ParticleItemMatrix.punchyMainPoseFrozen : com.cytador.client.ParticleItemMatrix.mainHand;
        } else if (rbIsBewlrOutlined(mc, mc.player.getOffhandItem())) {
            m = punchy ? com.cytador.client.ParticleItemMatrix.punchyOffPoseFrozen : com.cytador.client.ParticleItemMatrix.offHand;
        }
        if (m != null) com.cytador.client.BewlrSpawnMask.capture(silhouetteFb, m, com.cytador.client.ParticleItemMatrix.handProj);
    }

    // Fail-safe wrapper around baked-model access; any failure counts as "not outlined".
    private static boolean rbIsBewlrOutlined(net.minecraft.client.Minecraft mc,
                                              net.minecraft.world.item.ItemStack stack) {
        // Null or empty stacks return false before any model lookup.
        if (stack == null || stack.isEmpty()) return false;
        if (!com.cytador.client.OutlineTargets.shouldOutline(stack)) return false;
        try {
            net.minecraft.client.resources.model.BakedModel model =
                mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0);
            return com.cytador.client.BewlrSpawnMask.needsDeproject(model);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Lets applyCompositeEarly and onRenderGuiPre run the composite for the current frame.
     */
    public static void markRendered() { silhouetteRenderedThisFrame = true; }

    public static boolean wasMarkedThisFrame() { return silhouetteRenderedThisFrame; }

    /**
     * The values are stored unclamped and sent to the shader on the next dilate-V pass.
     */
    public static void setActiveColor(float r, float g, float b) {
        activeR = r; activeG = g; activeB = b;
    }

    public static void setItemDistance(float distance) {
        // Floor at 0.5.
        lastItemDistance = Math.max(0.5f, distance);
    }

    /**
     * Runs the composite at most once per frame, and only after markRendered; onRenderGuiPre then
     * sees compositeAppliedThisFrame and skips its own run.
     */
    public static void applyCompositeEarly() {
        if (!silhouetteRenderedThisFrame) return;
        if (compositeAppliedThisFrame) return;
        // Under an Iris shader pack the composite is left to onRenderGuiPre.
        if (IrisCompat.isShaderPackActive()) return;
        compositeAppliedThisFrame = true;
        runCompositeLogic();
    }

    @SubscribeEvent
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        // silhouetteRenderedThisFrame gates the composite that reads the silhouette FB;
        // silhouetteCapturedLastFrame only drives the debug "(active)" label.
        if (silhouetteRenderedThisFrame) {
            // Clearing the flag first means the next frame starts unmarked until markRendered is
            // called again.
            silhouetteRenderedThisFrame = false;
            silhouetteCapturedLastFrame = true;
            // This covers frames where the early composite did not run, for example under an Iris
            // shader pack.
            if (!compositeAppliedThisFrame) runCompositeLogic();
            compositeAppliedThisFrame = false;
        } else {
            compositeAppliedThisFrame = false;
            silhouetteCapturedLastFrame = false;
            // Nothing was outlined this frame. Still drain the deferral lists and clear the
            // mask FBs so nothing carries forward into the next frame.
            PlayerMaskRenderer.clearDeferredMobBodies();
            PlayerMaskRenderer.clearDeferredPlayerMask();
            DeferredSilhouette.clear();
            PlayerMaskFramebuffer.get().reset();
            MobBodyMaskFramebuffer.get().reset();
        }

        // Runs in both branches, whether or not anything was outlined; it returns at once when no
        // hand-particle render is pending.
        blitHandParticles();
    }

    // Blends the hand particle framebuffer onto Minecraft's main target with additive blending.
    private static void blitHandParticles() {
        if (!handParticlesPending) return;
        // The flag is consumed before drawing, so a failed blit is not retried and the next
        // renderHandParticlesToFb call can proceed.
        handParticlesPending = false;

        Minecraft mc = Minecraft.getInstance();
        // false leaves the viewport unchanged when the main target is bound.
        mc.getMainRenderTarget().bindWrite(false);

        // A copy is needed because setProjectionMatrix replaces the projection; the finally block
        // puts it back.
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();

        mvStack.pushMatrix();
        // With identity model-view and projection, the ±1 quad in drawFullscreenQuad maps straight
        // to clip space and covers the whole screen.
        mvStack.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.ORTHOGRAPHIC_Z);

        // With depth testing off, scene depth cannot reject the quad, and the quad writes no
        // depth.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // Additive blending: a scene value of 0.5 plus a particle value of 0.3 gives 0.8, and
        // black pixels in the particle buffer leave the scene unchanged.
        RenderSystem.blendFunc(
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ONE
        );
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShaderTexture(0, com.cytador.client.HandParticleFramebuffer.get().getTarget().getColorTextureId());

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

    private static void runCompositeLogic() {
        // If either dilate shader is missing, no composite is drawn, but deferred lists and mask
        // framebuffers are still cleared so nothing stays queued.
        ShaderInstance dilateH = OutlineShaders.dilateH();
        ShaderInstance dilateV = OutlineShaders.dilateV();
        if (dilateH == null || dilateV == null) {
            DeferredSilhouette.clear();
            PlayerMaskRenderer.clearDeferredMobBodies();
            PlayerMaskRenderer.clearDeferredPlayerMask();
            PlayerMaskFramebuffer.get().reset();
            MobBodyMaskFramebuffer.get().reset();
            return;
        }

        // Screen-space outline disabled: drop deferred work and reset the masks.
        if (!OutlineConfig.screenSpaceOutline) {
            DeferredSilhouette.clear();
            PlayerMaskRenderer.clearDeferredMobBodies();
            PlayerMaskRenderer.clearDeferredPlayerMask();
            // This branch also restores the default blend, blend-off and depth-on state, as the
            // normal path does at its end.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            PlayerMaskFramebuffer.get().reset();
            MobBodyMaskFramebuffer.get().reset();
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        OutlineFramebuffer silhouetteFb = OutlineFramebuffer.get();
        IntermediateFramebuffer intermediateFb = IntermediateFramebuffer.get();

        if (IrisCompat.isShaderPackActive()) {
            // The deferred player mask is flushed here only under a shader pack; the non-pack path
            // does not flush it in this method.
            PlayerMaskRenderer.flushDeferredPlayerMask();
        }
        // Mob bodies are flushed before the ring passes because dilate-V samples the mob body mask
        // in texture slot 4.
        PlayerMaskRenderer.flushDeferredMobBodies();

        // First-person items as occluders, then world item depth, before any ring pass.
        DeferredSilhouette.renderFpItemsAsOccluders();
        DeferredSilhouette.renderWorldItemDepth();

        if (IrisCompat.isShaderPackActive()) {
            // World ring first, then the first-person ring.
            if (DeferredSilhouette.flushWorld()) {
                runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, true);
                rbCaptureBewlrSpawnMask(silhouetteFb);
            }
            if (DeferredSilhouette.flushFp()) {
                runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, false);
                rbCaptureBewlrSpawnMask(silhouetteFb);
            }
        } else {
            // No shader pack: composite the ring once.
            runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, true);
            rbCaptureBewlrSpawnMask(silhouetteFb);
            // The deferred silhouette lists are cleared after the single composite so they do not
            // carry into the next frame.
            DeferredSilhouette.clear();
        }

        // Restores the blend and depth state that the ring passes changed.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();

        // Reset after the composite so no mask content carries into the next frame.
        PlayerMaskFramebuffer.get().reset();
        MobBodyMaskFramebuffer.get().reset();
    }

    /**
     * Run the dilate ring + opacity + optional glow composite for the current silhouette.
     * {@code worldGroup} enables the mob-body occlusion test, which only applies to the world ring.
     */
    private static void runRingPasses(OutlineFramebuffer silhouetteFb, IntermediateFramebuffer intermediateFb,
                                      Minecraft mc, ShaderInstance dilateH, ShaderInstance dilateV,
                                      boolean worldGroup) {
        // The radius is at least 1 and the intensity is never negative. A radius of 0.4 becomes 1,
        // which gives a glow radius of 3.5; a radius of 2 gives 7.
        float radius = Math.max(1.0f, OutlineConfig.radius);
        float intensity = Math.max(0.0f, OutlineConfig.intensity);
        // Fixed 3.5x dilation radius relative to the ring radius.
        float glowRadius = radius * 3.5f;

        // The dilate source defaults to the raw silhouette and is replaced only if the denoise
        // pass runs.
        int sourceTexId = silhouetteFb.getTarget().getColorTextureId();

        // Optional denoise pass; its output becomes the dilate source. Falls back to the raw
        // silhouette when the denoise shader is unavailable.
        ShaderInstance denoise = OutlineShaders.silhouetteDenoise();
        if (denoise != null) {
            DenoisedSilhouetteFramebuffer denoisedFb = DenoisedSilhouetteFramebuffer.get();
            denoisedFb.clearAndBind();
            RenderSystem.setShaderTexture(0, silhouetteFb.getTarget().getColorTextureId());
            // Blend and depth are off so the denoised output overwrites the cleared target instead
            // of mixing with it.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.setShader(OutlineShaders::silhouetteDenoise);
            drawFullscreenQuad();
            sourceTexId = denoisedFb.getTarget().getColorTextureId();
        }

        // The raw silhouette is always bound as well, alongside the (possibly denoised) source.
        int rawSilhouetteTexId = silhouetteFb.getTarget().getColorTextureId();

        boolean glow = OutlineConfig.outlineGlow;
        float glowAmount = Math.max(0.0f, OutlineConfig.glowAmount);
        // The intensity is capped at 1, so ringOpacity stays in the range 0 to 1; for example, 1.5
        // becomes 1.0.
        float ringOpacity = Math.min(1.0f, intensity);
        // Glow amount scaled by 0.5; zero when glow is off.
        float glowStrength = glow ? glowAmount * 0.5f : 0.0f;

        // The first pass draws the solid ring out to radius and the glow out to glowRadius. With
        // radius 2, glow on and glowAmount 3, the values are dilation 7, solid 2 and glowStrength
        // 1.5.
        runCombinedPass(sourceTexId, rawSilhouetteTexId, intermediateFb, mc, dilateH, dilateV,
            glowRadius, radius, ringOpacity, glowStrength, worldGroup);

        // Glow amounts above 1 add a wider glow-only pass (no ring).
        if (glow && glowAmount > 1.0f) {
            // Continuing the example, glowAmount 3 gives bloom (3 − 1) × 0.4 = 0.8, drawn with
            // dilation 9.8, solid radius 0 and ring opacity 0.
            float bloom = (glowAmount - 1.0f) * 0.4f;
            runCombinedPass(sourceTexId, rawSilhouetteTexId, intermediateFb, mc, dilateH, dilateV,
                glowRadius * 1.4f, 0.0f, 0.0f, bloom, worldGroup);
        }
    }

    @SubscribeEvent
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        // These locals are declared before the early return and filled only when the silhouette
        // debug preview is shown.
        PoseStack pose;
        Matrix4f m;
        final int x, y, boxW, boxH;

        // The spawn mask debug view is drawn independently of debugShowSilhouette and before that
        // flag is checked.
        if (com.cytador.client.OutlineConfig.debugSpawnMask) {
            net.minecraft.client.gui.GuiGraphics ggSpawn = event.getGuiGraphics();
            com.cytador.client.BewlrSpawnMask.debugRender(ggSpawn, ggSpawn.guiWidth(), ggSpawn.guiHeight());
        }

        if (!OutlineConfig.debugShowSilhouette) return;

        GuiGraphics gg = event.getGuiGraphics();
        int screenW = gg.guiWidth();
        int screenH = gg.guiHeight();

        OutlineFramebuffer silhouetteFb = OutlineFramebuffer.get();
        // The preview width is at most 220 and at most a third of the screen, and the height keeps
        // the screen aspect. Math.max guards against division by zero. At 480×270, boxW = 160,
        // boxH = 160 × 270 / 480 = 90 and x = 314.
        boxW = Math.min(220, screenW / 3);
        boxH = boxW * screenH / Math.max(1, screenW);
        x = screenW - boxW - 6;
        y = 30;

        // A white fill one pixel larger than the box forms a border around the black background.
        gg.fill(x - 1, y - 1, x + boxW + 1, y + boxH + 1, 0xFFFFFFFF);
        gg.fill(x, y, x + boxW, y + boxH, 0xFF000000);
        pose = gg.pose();
        m = pose.last().pose();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, silhouetteFb.getTarget().getColorTextureId());

        Tesselator tess = Tesselator.getInstance();

        // Silhouette framebuffer preview.
        BufferBuilder bb = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // The bottom edge uses v = 0 and the top edge v = 1, which flips the framebuffer texture,
        // whose origin is at the bottom left in OpenGL.
        bb.addVertex(m, x, y + boxH, 0).setUv(0f, 0f);
        bb.addVertex(m, x + boxW, y + boxH, 0).setUv(1f, 0f);
        bb.addVertex(m, x + boxW, y, 0).setUv(1f, 1f);
        bb.addVertex(m, x, y, 0).setUv(0f, 1f);
        MeshData mesh = bb.build();
        // A null mesh from build is skipped rather than drawn.
        if (mesh != null) {
            try { BufferUploader.drawWithShader(mesh); }
            catch (Throwable t) { CytaDor.LOGGER.warn("AS-Outline: debug overlay draw failed: {}", t.toString()); }
        }
        var font = Minecraft.getInstance().font;
        // § codes are Minecraft text formatting codes; the label sits 10 pixels above its box.
        gg.drawString(font,
            "§dAS-Outline silhouette" + (silhouetteCapturedLastFrame ? " §a(active)" : " §c(empty)"),
            x, y - 10, 0xFFFFFFFF, true);

        // Player mask preview.
        int maskY = y + boxH + 16;
        PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
        // hasContent is read here only to choose between the active and empty labels.
        boolean maskFilled = maskFb.hasContent();
        gg.fill(x - 1, maskY - 1, x + boxW + 1, maskY + boxH + 1, 0xFFFFFFFF);
        gg.fill(x, maskY, x + boxW, maskY + boxH, 0xFF000000);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, maskFb.getTarget().getColorTextureId());
        BufferBuilder bb2 = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        bb2.addVertex(m, x, maskY + boxH, 0).setUv(0f, 0f);
        bb2.addVertex(m, x + boxW, maskY + boxH, 0).setUv(1f, 0f);
        bb2.addVertex(m, x + boxW, maskY, 0).setUv(1f, 1f);
        bb2.addVertex(m, x, maskY, 0).setUv(0f, 1f);
        MeshData mesh2 = bb2.build();
        if (mesh2 != null) {
            // Draw failures in this preview are ignored silently, unlike the silhouette preview,
            // which logs them.
            try { BufferUploader.drawWithShader(mesh2); } catch (Throwable ignored) {}
        }
        gg.drawString(font,
            "§dAS-Outline player mask" + (maskFilled ? " §a(active)" : " §c(empty)"),
            x, maskY - 10, 0xFFFFFFFF, true);

        // Mob body mask (occluder depth) preview.
        int mobY = maskY + boxH + 16;
        MobBodyMaskFramebuffer mobFb = MobBodyMaskFramebuffer.get();
        boolean mobFilled = mobFb.hasContent();
        gg.fill(x - 1, mobY - 1, x + boxW + 1, mobY + boxH + 1, 0xFFFFFFFF);
        gg.fill(x, mobY, x + boxW, mobY + boxH, 0xFF000000);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, mobFb.getTarget().getColorTextureId());
        BufferBuilder bb3 = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        bb3.addVertex(m, x, mobY + boxH, 0).setUv(0f, 0f);
        bb3.addVertex(m, x + boxW, mobY + boxH, 0).setUv(1f, 0f);
        bb3.addVertex(m, x + boxW, mobY, 0).setUv(1f, 1f);
        bb3.addVertex(m, x, mobY, 0).setUv(0f, 1f);
        MeshData mesh3 = bb3.build();
        if (mesh3 != null) {
            // As with the player mask preview, draw errors here are swallowed without logging.
            try { BufferUploader.drawWithShader(mesh3); } catch (Throwable ignored) {}
        }
        gg.drawString(font,
            "§dAS-Outline occluder depth" + (mobFilled ? " §a(active)" : " §c(empty)"),
            x, mobY - 10, 0xFFFFFFFF, true);
    }

    private static void runCombinedPass(int sourceTexId,
                                        int rawSilhouetteTexId,
                                        IntermediateFramebuffer intermediateFb,
                                        Minecraft mc,
                                        ShaderInstance dilateH,
                                        ShaderInstance dilateV,
                                        float dilationRadius,
                                        float solidRadius,
                                        float ringOpacity,
                                        float glowStrength,
                                        boolean worldGroup) {
        PlayerMaskFramebuffer playerMaskFb = PlayerMaskFramebuffer.get();
        // This is read once per pass and passed to dilate-V as PlayerMaskActive.
        boolean maskActive = playerMaskFb.hasContent();

        // The horizontal pass writes to the intermediate framebuffer with blend and depth off, so
        // its output replaces the cleared contents.
        intermediateFb.clearAndBind();
        RenderSystem.setShaderTexture(0, sourceTexId);
        // getUniform returns null when the shader has no such uniform, so each uniform is set only
        // if present.
        if (dilateH.getUniform("OutlineRadius") != null)
            dilateH.getUniform("OutlineRadius").set(dilationRadius);

        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(OutlineShaders::dilateH);
        drawFullscreenQuad();

        // The vertical pass draws straight into the main target; false leaves the viewport as it
        // is.
        mc.getMainRenderTarget().bindWrite(false);
        // Dilate-V samplers: 0 = horizontally dilated, 1 = dilate source, 2 = player mask,
        // 3 = raw silhouette, 4 = mob body mask, 5 = item depth.
        RenderSystem.setShaderTexture(0, intermediateFb.getTarget().getColorTextureId());
        RenderSystem.setShaderTexture(1, sourceTexId);
        RenderSystem.setShaderTexture(2, playerMaskFb.getTarget().getColorTextureId());
        RenderSystem.setShaderTexture(3, rawSilhouetteTexId);
        MobBodyMaskFramebuffer mobMaskFb = MobBodyMaskFramebuffer.get();
        // Mob-body occlusion applies to the world group only.
        boolean mobMaskActive = worldGroup && OutlineConfig.mobBodyOcclusion && mobMaskFb.hasContent();
        // The mob mask is always bound; the MobMaskActive uniform tells the shader whether to use
        // it.
        RenderSystem.setShaderTexture(4, mobMaskFb.getTarget().getColorTextureId());
        RenderSystem.setShaderTexture(5, com.cytador.client.ItemDepthFramebuffer.get().getTarget().getColorTextureId());

        if (dilateV.getUniform("MobMaskActive") != null)
            dilateV.getUniform("MobMaskActive").set(mobMaskActive ? 1f : 0f);

        if (dilateV.getUniform("OutlineColor") != null)
            dilateV.getUniform("OutlineColor").set(activeR, activeG, activeB);
        if (dilateV.getUniform("OutlineRadius") != null)
            dilateV.getUniform("OutlineRadius").set(dilationRadius);
        if (dilateV.getUniform("SolidRadius") != null)
            dilateV.getUniform("SolidRadius").set(solidRadius);
        if (dilateV.getUniform("OutlineAlpha") != null)
            dilateV.getUniform("OutlineAlpha").set(ringOpacity);
        if (dilateV.getUniform("GlowStrength") != null)
            dilateV.getUniform("GlowStrength").set(glowStrength);
        if (dilateV.getUniform("PlayerMaskActive") != null)
            dilateV.getUniform("PlayerMaskActive").set(maskActive ? 1f : 0f);
        if (dilateV.getUniform("DistanceFade") != null)
            dilateV.getUniform("DistanceFade").set(OutlineConfig.distanceFade);
        if (dilateV.getUniform("Blur") != null)
            dilateV.getUniform("Blur").set(OutlineConfig.blur);
        if (dilateV.getUniform("Sharpness") != null)
            dilateV.getUniform("Sharpness").set(OutlineConfig.sharpCorners ? 1f : 0f);
        RenderSystem.enableBlend();
        // Premultiplied-alpha blending: the result is source + destination × (1 − source alpha). A
        // source alpha of 0.6 keeps 40% of the scene under the ring.
        RenderSystem.blendFunc(
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );
        RenderSystem.setShader(OutlineShaders::dilateV);
        drawFullscreenQuad();
    }

    /**
     * The corners are at ±1 with UV 0 to 1, and (−1, −1) maps to UV (0, 0), so the texture is not
     * flipped. The quad fills the screen when the shader's matrices are identity, as
     * blitHandParticles sets them.
     */
    private static void drawFullscreenQuad() {
        Tesselator tess = Tesselator.getInstance();
        BufferBuilder bb = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        bb.addVertex(-1f, -1f, 0).setUv(0f, 0f);
        bb.addVertex( 1f, -1f, 0).setUv(1f, 0f);
        bb.addVertex( 1f,  1f, 0).setUv(1f, 1f);
        bb.addVertex(-1f,  1f, 0).setUv(0f, 1f);
        MeshData mesh = bb.build();
        if (mesh != null) {
            // Draw failures are logged and swallowed, so one failed pass does not abort the rest
            // of the frame.
            try { BufferUploader.drawWithShader(mesh); }
            catch (Throwable t) { CytaDor.LOGGER.warn("AS-Outline: fullscreen quad draw failed: {}", t.toString()); }
        }
    }
}
