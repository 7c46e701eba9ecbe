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
import net.minecraft.class_5498;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_765;
import net.minecraft.class_8251;
import net.minecraft.class_9779;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Orchestrates the full-screen post-process that produces the outline ring
 * around outlined items. {@link #applyCompositeEarly()} runs the composite
 * early when Iris's deferred outline mode is not in use; {@link #onGuiPre}
 * runs it as a fallback for frames where the early hook didn't.
 *
 * <h3>Pipeline (per frame that something was marked)</h3>
 * <ol>
 *   <li><b>Denoise</b> (optional): silhouette FB → denoised silhouette FB.</li>
 *   <li><b>H-dilation</b>: silhouette → intermediate FB.</li>
 *   <li><b>V-dilation</b>: intermediate FB → blended into the main
 *       framebuffer together with the player mask, mob-body mask and item
 *       depth textures.</li>
 * </ol>
 */
public final class OutlineCompositor {

  /**
   * Set by markRendered and cleared only in onGuiPre. It gates both composite entry points.
   */
  private static boolean silhouetteRenderedThisFrame = false;
  /** Whether the silhouette was populated in the PREVIOUS frame. The debug
   *  overlay in {@link #onGuiPost} reads this, since by then the current
   *  frame's flag has already been reset to false by onGuiPre. */
  private static boolean silhouetteCapturedLastFrame = false;
  /**
   * Ensures the composite runs at most once per frame across the early hook and the GUI fallback.
   */
  private static boolean compositeAppliedThisFrame = false;

  /**
   * Default outline colour, used until setActiveColor is called.
   */
  private static float activeR = 1f;
  private static float activeG = 0.4f;
  private static float activeB = 0.9f;

  /** Last distance from camera to the outlined item, clamped to at least 0.5. */
  private static float lastItemDistance = 1.0f;
  private static final float REFERENCE_DISTANCE = 5.0f;
  /** Set once hand particles have been rendered into
   *  {@link HandParticleFramebuffer}. Consumed in {@link #onGuiPre} to
   *  additively blit the FB onto main. */
  private static volatile boolean handParticlesPending = false;

  private OutlineCompositor() {}

  /**
   * Renders the glow and hand enchant particles into the
   * {@link HandParticleFramebuffer}. Runs at most once until the pending
   * blit is consumed by {@link #onGuiPre}. Restores the previous
   * framebuffer binding and Iris phase afterwards.
   */
  public static void renderHandParticlesToFb(
      class_4184 camera,
      float partialTick,
      class_765 light
  ) {
    // The flag is set before rendering and stays set even if the render throws below. That keeps
    // this to one render per pending blit, and onGuiPre still blits whatever reached the FB.
    if (handParticlesPending) return;
    handParticlesPending = true;
    class_310 mc = class_310.method_1551();

    // clearAndBind rebinds, so the caller's framebuffer is saved here and restored in the finally
    // block.
    int prevFb = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
    Object prevPhase = IrisCompat.setPhaseNone();
    final boolean punchy = PunchyCompat.isActive();
    Matrix4fStack mvStack = RenderSystem.getModelViewStack();
    // The matrix is popped in finally only if it was actually pushed, keeping the model-view stack
    // balanced when Punchy is off or a step throws.
    boolean pushed = false;
    try {
      HandParticleFramebuffer hpFb = HandParticleFramebuffer.get();
      hpFb.clearAndBind();

      // With Punchy active, install a clean camera-axis view matrix; it is
      // popped again in the finally block.
      if (punchy) {
        mvStack.pushMatrix();
        mvStack.set(buildCameraView(camera));
        RenderSystem.applyModelViewMatrix();
        pushed = true;
      }

      ParticleGlowCompositor.renderGlow(mc, camera, partialTick, light);

      // Rebind the particle FB explicitly after the glow pass.
      var fbMain = hpFb.getTarget();
      // Whatever the glow pass leaves bound, the hand particles must land in the particle FB.
      fbMain.method_1235(true);

      GlowEnchantParticle.renderHandPass = true;
      try {
        HandParticleRenderer.renderWithBorrowed(
            mc.field_1713, light, camera, partialTick,
            GlowEnchantParticle.GLOW_ENCHANT_HAND);
      } finally {
        // Reset in finally so an exception cannot leave later particle renders in hand-pass mode.
        GlowEnchantParticle.renderHandPass = false;
      }
    } catch (Throwable t) {
      // Errors are logged, not rethrown. The finally block still restores the matrix, the Iris
      // phase and the framebuffer.
      CytaDor.LOGGER.warn("AS-Outline: hand particle FB render failed: {}", t.toString());
    } finally {
      if (pushed) {
        mvStack.popMatrix();
        RenderSystem.applyModelViewMatrix();
      }
      IrisCompat.restorePhase(prevPhase);
      GlStateManager._glBindFramebuffer(
          GL30.GL_FRAMEBUFFER, prevFb);
    }
  }

  /**
   * Build a rotation-only view matrix from the camera's axes. The left and
   * look vectors are negated.
   */
  private static Matrix4f buildCameraView(
      class_4184 camera
  ) {
    Vector3f look = camera.method_19335();
    Vector3f left = camera.method_35689();
    Vector3f up = camera.method_19336();
    Matrix4f m = new Matrix4f();
    // The rows are right (negated left), up and back (negated look), so view space has x right, y
    // up and the look direction on -Z, with no translation.
    m.m00(-left.x()); m.m10(-left.y()); m.m20(-left.z());
    m.m01(up.x());    m.m11(up.y());    m.m21(up.z());
    m.m02(-look.x()); m.m12(-look.y()); m.m22(-look.z());
    return m;
  }

  /**
   * Captures the BEWLR spawn mask for both hands in first person. Each hand
   * is captured (or its slot cleared) independently.
   */
  private static void rbCaptureBewlrSpawnMask(OutlineFramebuffer silhouetteFb) {
    if (!OutlineConfig.enchantParticles) return;
    class_310 mc = class_310.method_1551();
    if (mc.field_1724 == null || mc.field_1687 == null) return;
    // Spawn masks are captured only in first-person view. Other views leave both slots as they
    // were.
    if (mc.field_1690.method_31044() != class_5498.field_26664) return;

    // With Punchy active, use the frozen pose snapshots instead of the live
    // hand matrices.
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

  private static void rbCaptureHand(OutlineFramebuffer silhouetteFb, boolean mainHand,
                                   boolean bewlrOutlined, Matrix4f m) {
    // A hand that isn't outlined, or has no pose matrix yet, gets its slot cleared so an old mask
    // is not reused.
    if (bewlrOutlined && m != null) {
      long rbT0 = PerfProbe.start();
      try {
        // Prefer the captured first-person projection; fall back to the
        // hand projection.
        Matrix4f rbProj = DeferredSilhouette.lastFpProj != null
            ? DeferredSilhouette.lastFpProj
            : ParticleItemMatrix.handProj;
        BewlrSpawnMask.capture(silhouetteFb, m, rbProj, mainHand);
      } finally {
        PerfProbe.end(PerfProbe.Slot.SPAWN_MASK, rbT0);
      }
    } else {
      BewlrSpawnMask.clearSlot(mainHand);
    }
  }

  /** Whether the stack is outlined and its model needs deprojection
   *  through {@link BewlrSpawnMask}. Any failure counts as false. */
  private static boolean rbIsBewlrOutlined(class_310 mc, class_1799 stack) {
    // Null or empty stacks are never outlined.
    if (stack == null || stack.method_7960()) return false;
    if (!OutlineTargets.shouldOutline(stack)) return false;
    try {
      class_1087 model =
          mc.method_1480().method_4019(stack, mc.field_1687,
              mc.field_1724, 0);
      return BewlrSpawnMask.needsDeproject(model);
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Marks the silhouette buffer as populated for the current frame.
   */
  public static void markRendered() {
    silhouetteRenderedThisFrame = true;
  }

  /** Whether the silhouette was marked this frame. */
  public static boolean wasMarkedThisFrame() { return silhouetteRenderedThisFrame; }

  /** Whether the ring path is in use: either the Ring outline style is
   *  selected, or {@link #onGuiPre} saw a rendered silhouette last frame. */
  private static boolean ringUsedLastFrame = true;
  /**
   * ringUsedLastFrame starts true, so the ring path counts as active before onGuiPre has run even
   * once.
   */
  public static boolean ringPathActive() {
    return OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.RING
        || ringUsedLastFrame;
  }

  /**
   * Sets the outline color used for the composite pass.
   */
  public static void setActiveColor(float r, float g, float b) {
    activeR = r; activeG = g; activeB = b;
  }

  /**
   * Distance from camera to the currently-rendered outlined item, clamped
   * to at least 0.5.
   */
  public static void setItemDistance(float distance) {
    // Example: 0.2 is stored as 0.5, while 3.0 is kept.
    lastItemDistance = Math.max(0.5f, distance);
  }

  /**
   * Early composite hook. No-op when the silhouette wasn't marked this
   * frame, when the composite already ran this frame, or in Iris's deferred
   * outline mode (there {@link #onGuiPre} runs it instead).
   */
  public static void applyCompositeEarly() {
    if (!silhouetteRenderedThisFrame) return;
    if (compositeAppliedThisFrame) return;
    // In deferred mode the captured silhouettes are replayed from onGuiPre, so the early hook must
    // not consume the frame.
    if (IrisCompat.useDeferredOutline()) return;
    // The flag is set before running, so even if the composite throws, onGuiPre will not run it a
    // second time this frame.
    compositeAppliedThisFrame = true;
    runCompositeLogic();
  }

  /** GUI layer head (fallback). Runs the composite if the early hook didn't
   *  for this frame, resets the per-frame flags, and blits any pending hand
   *  particles onto main. */
  public static void onGuiPre(class_332 guiGraphics, class_9779 deltaTracker) {
    // Remember whether a silhouette was rendered this frame for
    // {@link #ringPathActive}.
    ringUsedLastFrame = silhouetteRenderedThisFrame;
    // ringUsedLastFrame has to be read from the flag above before it is reset here.
    if (silhouetteRenderedThisFrame) {
      silhouetteRenderedThisFrame = false;
      silhouetteCapturedLastFrame = true;
      // If the early composite didn't run, run it now.
      if (!compositeAppliedThisFrame) {
        runCompositeLogic();
      }
      // Cleared on both branches so the next frame's early hook is allowed to run again.
      compositeAppliedThisFrame = false; // reset for next frame
    } else {
      // No outlined items this frame — reset the applied flag and clear
      // any leftover deferred state so it doesn't carry into later frames.
      compositeAppliedThisFrame = false;
      silhouetteCapturedLastFrame = false;
      PlayerMaskRenderer.clearDeferredMobBodies();
      PlayerMaskRenderer.clearDeferredPlayerMask();
      DeferredSilhouette.clear();
      PlayerMaskFramebuffer.get().reset();
      MobBodyMaskFramebuffer.get().reset();
    }

    // Additively blit the private hand-particle FB onto main.
    blitHandParticles();
  }

  /**
   * Additive-blend (ONE, ONE) blit of {@link HandParticleFramebuffer}'s
   * color attachment onto main, through a position-texture shader and an
   * NDC fullscreen quad.
   */
  private static void blitHandParticles() {
    // Consumes the pending flag so the FB is blitted at most once per render.
    if (!handParticlesPending) return;
    handParticlesPending = false;
    class_310 mc = class_310.method_1551();
    mc.method_1522().method_1235(false);

    // Identity model-view and projection so the quad is drawn in NDC space.
    Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
    // The quad is given in NDC, so model-view is pushed to identity and the projection copy is put
    // back in finally.
    Matrix4fStack mvStack = RenderSystem.getModelViewStack();
    mvStack.pushMatrix();
    mvStack.identity();
    RenderSystem.applyModelViewMatrix();
    RenderSystem.setProjectionMatrix(new Matrix4f(), class_8251.field_43361);
    RenderSystem.disableDepthTest();
    RenderSystem.depthMask(false);
    RenderSystem.enableBlend();
    // Additive blend: result = src + dst in every channel, alpha included. Particle light only
    // brightens the scene and never darkens it.
    RenderSystem.blendFunc(GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE);
    RenderSystem.setShader(class_757::method_34542);
    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    RenderSystem.setShaderTexture(0, HandParticleFramebuffer.get().getTarget().method_30277());
    // Failures are logged. The finally block then restores matrices, blend, depth mask and depth
    // test, always to enabled whatever the prior state.
    try {
      drawFullscreenQuad();
    } catch (Throwable t) {
      CytaDor.LOGGER.warn("AS-Outline: hand particle blit failed: {}", t.toString());
    } finally {
      mvStack.popMatrix();
      RenderSystem.applyModelViewMatrix();
      RenderSystem.setProjectionMatrix(savedProj, class_8251.field_43361);
      RenderSystem.defaultBlendFunc();
      RenderSystem.depthMask(true);
      RenderSystem.enableDepthTest();
    }
  }

  /**
   * Perf-probe timer wrapper around {@link #runCompositeLogicInner}.
   */
  private static void runCompositeLogic() {
    long rbT0 = PerfProbe.start();
    try {
      runCompositeLogicInner();
    } finally {
      PerfProbe.end(PerfProbe.Slot.COMPOSITE, rbT0);
    }
  }

  /** Run the outline compositing pass. */
  private static void runCompositeLogicInner() {
    class_5944 dilateH = OutlineShaders.dilateH();
    class_5944 dilateV = OutlineShaders.dilateV();
    // Without either dilation shader no pass can run. Deferred state and masks are still dropped
    // so nothing carries into the next frame.
    if (dilateH == null || dilateV == null) {
      // Shader load failed — can't run the GPU pass. Just drop the
      // deferred state and reset the masks.
      DeferredSilhouette.clear();
      PlayerMaskRenderer.clearDeferredMobBodies();
      PlayerMaskRenderer.clearDeferredPlayerMask();
      PlayerMaskFramebuffer.get().reset();
      MobBodyMaskFramebuffer.get().reset();
      return;
    }

    // The same cleanup as a real composite, including the GL defaults, without drawing anything.
    if (!OutlineConfig.screenSpaceOutline) {
      // Screen-space outline is off: nothing to dilate, but clear the
      // deferred state and restore default GL blend/depth state.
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
    OutlineFramebuffer silhouetteFb = OutlineFramebuffer.get();
    IntermediateFramebuffer intermediateFb = IntermediateFramebuffer.get();

    // Flush the deferred mask queues before the ring passes read them.
    if (IrisCompat.useDeferredOutline()) {
      PlayerMaskRenderer.flushDeferredPlayerMask();
    }
    PlayerMaskRenderer.flushDeferredMobBodies();

    // Render both occluder depth groups into the item-depth FB up front:
    // first-person hand items and world items.
    DeferredSilhouette.renderFpItemsAsOccluders();
    DeferredSilhouette.renderWorldItemDepth();

    if (IrisCompat.useDeferredOutline()) {
      // Deferred mode: replay the captured world and first-person
      // silhouettes separately, each followed by its own ring pass and
      // spawn-mask capture. A flush returns false when there was nothing
      // to replay, which skips that group's ring pass.
      if (DeferredSilhouette.flushWorld()) {
        runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, true);
        // Captured right after this group's ring pass, while silhouetteFb still holds the world
        // group's replay and before the first-person flush.
        rbCaptureBewlrSpawnMask(silhouetteFb);
      }
      if (DeferredSilhouette.flushFp()) {
        runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, false);
        // Same capture for the first-person group. It runs only when flushFp had something to
        // replay.
        rbCaptureBewlrSpawnMask(silhouetteFb);
      }
    } else {
      // Immediate path: the silhouette FB is already populated, so run one
      // ring pass over it.
      runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, true);
      rbCaptureBewlrSpawnMask(silhouetteFb);
      // Drop any deferred items from this frame so they don't leak into
      // the next.
      DeferredSilhouette.clear();
    }

    // Reset blend state back to Minecraft's expected defaults.
    RenderSystem.defaultBlendFunc();
    RenderSystem.disableBlend();
    RenderSystem.enableDepthTest();

    // Reset masks for next frame, after the composite that samples them.
    PlayerMaskFramebuffer.get().reset();
    MobBodyMaskFramebuffer.get().reset();
  }

  /**
   * Runs the ring composite for one item group: an optional denoise pass,
   * then one combined dilation pass, plus a second wider glow pass when the
   * glow amount exceeds 1.
   *
   * @param worldGroup whether this is the world item group; the mob-body
   *   occlusion mask only applies to it
   */
  private static void runRingPasses(OutlineFramebuffer silhouetteFb,
      IntermediateFramebuffer intermediateFb,
      class_310 mc, class_5944 dilateH, class_5944 dilateV,
      boolean worldGroup) {
    long rbT0 = PerfProbe.start();
    try {
      // Radius is at least 1 even if config holds 0 or less. Glow reaches 3.5 times as far, e.g.
      // radius 2 gives glowRadius 7.
      float radius = Math.max(1f, OutlineConfig.radius);
      float intensity = Math.max(0f, OutlineConfig.intensity);
      float glowRadius = radius * 3.5f;

      // Stage 1: pre-blur the silhouette through the denoise shader into
      // its own FB before dilation reads it. Skipped if the shader load
      // failed.
      class_5944 denoise = OutlineShaders.silhouetteDenoise();
      int sourceTexId;
      if (denoise != null) {
        DenoisedSilhouetteFramebuffer denoisedFb = DenoisedSilhouetteFramebuffer.get();
        denoisedFb.clearAndBind();
        RenderSystem.setShaderTexture(0, silhouetteFb.getTarget().method_30277());
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(OutlineShaders::silhouetteDenoise);
        drawFullscreenQuad();
        sourceTexId = denoisedFb.getTarget().method_30277();
      } else {
        // Shader load failed — feed the raw silhouette to dilateH directly.
        sourceTexId = silhouetteFb.getTarget().method_30277();
      }
      // Raw (pre-denoise) silhouette, bound separately for the V pass.
      int rawSilhouetteTexId = silhouetteFb.getTarget().method_30277();

      boolean glow = OutlineConfig.outlineGlow;
      float glowAmount = Math.max(0f, OutlineConfig.glowAmount);
      // Together with the max at the intensity read, this keeps ringAlpha in [0, 1].
      float ringAlpha = Math.min(1f, intensity);
      // Pass 1: ring dilation plus base glow (half the glow amount, or none
      // when glow is disabled).
      float glowStrength = glow ? glowAmount * 0.5f : 0f;
      runCombinedPass(sourceTexId, rawSilhouetteTexId, intermediateFb, mc, dilateH, dilateV,
          glowRadius, radius, ringAlpha, glowStrength, worldGroup);

      // Pass 2 (optional): when glowAmount > 1, add a glow-only pass at
      // 1.4× the glow radius whose strength scales with the excess amount.
      if (glow && glowAmount > 1f) {
        float extra = (glowAmount - 1f) * 0.4f;
        // Solid radius and ring alpha are 0, so this pass adds only glow. Example: radius 2 gives
        // glowRadius 7, so this pass dilates 9.8; glowAmount 1.5 gives extra 0.2.
        runCombinedPass(sourceTexId, rawSilhouetteTexId, intermediateFb, mc, dilateH, dilateV,
            glowRadius * 1.4f, 0f, 0f, extra, worldGroup);
      }
    } finally {
      PerfProbe.end(PerfProbe.Slot.RING, rbT0);
    }
  }

  /**
   * GUI post hook: ends the perf-probe frame and renders its overlay, plus
   * the optional spawn-mask debug view and the silhouette / player mask /
   * occluder depth thumbnails in the top-right corner when
   * {@link OutlineConfig#debugShowSilhouette} is enabled.
   */
  public static void onGuiPost(class_332 guiGraphics) {
    if (OutlineConfig.debugSpawnMask) {
      BewlrSpawnMask.debugRender(guiGraphics, guiGraphics.method_51421(),
          guiGraphics.method_51443());
    }
    PerfProbe.endFrame();
    PerfProbe.render(guiGraphics);

    if (!OutlineConfig.debugShowSilhouette) return;
    int screenW = guiGraphics.method_51421();
    int screenH = guiGraphics.method_51443();
    // Top-right thumbnail, ~1/3 width with aspect ratio preserved.
    int boxW = Math.min(220, screenW / 3);
    // Keeps the screen aspect. Example: 480x270 gives boxW = min(220, 160) = 160 and boxH = 160 *
    // 270 / 480 = 90. The max guards a zero width.
    int boxH = boxW * screenH / Math.max(1, screenW);
    // 6 px right margin. y = 30 leaves room for the caption drawn 10 px above.
    int x = screenW - boxW - 6;
    int y = 30;

    OutlineFramebuffer silhouetteFb = OutlineFramebuffer.get();

    // Border for visual separation.
    guiGraphics.method_25294(x - 1, y - 1, x + boxW + 1, y + boxH + 1, 0xFFFFFFFF);
    guiGraphics.method_25294(x, y, x + boxW, y + boxH, 0xFF000000);

    // Blit the silhouette FB color attachment. FB textures have V=0 at the
    // bottom, so the top of the screen region samples V=1.
    Matrix4f m = guiGraphics.method_51448().method_23760().method_23761();
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.disableDepthTest();
    RenderSystem.setShader(class_757::method_34542);
    RenderSystem.setShaderTexture(0, silhouetteFb.getTarget().method_30277());

    class_289 tessellator = class_289.method_1348();
    class_287 buffer = tessellator.method_60827(
        class_293.class_5596.field_27382, class_290.field_1585);
    // Bottom screen vertices take V=0 so the FB image is not drawn upside down.
    buffer.method_22918(m, x, y + boxH, 0).method_22913(0f, 0f);        // bottom-left → uv (0,0)
    buffer.method_22918(m, x + boxW, y + boxH, 0).method_22913(1f, 0f); // bottom-right → uv (1,0)
    buffer.method_22918(m, x + boxW, y, 0).method_22913(1f, 1f);        // top-right → uv (1,1)
    buffer.method_22918(m, x, y, 0).method_22913(0f, 1f);               // top-left → uv (0,1)
    class_9801 mesh = buffer.method_60794();
    if (mesh != null) {
      try { class_286.method_43433(mesh); }
      catch (Throwable t) { CytaDor.LOGGER.warn("AS-Outline: debug overlay draw failed: {}", t.toString()); }
    }

    guiGraphics.method_51433(class_310.method_1551().field_1772,
        "§dAS-Outline silhouette" + (silhouetteCapturedLastFrame ? " §a(active)" : " §c(empty)"), x, y - 10, 0xFFFFFFFF, true);

    // Second thumbnail: player mask, stacked below the silhouette.
    int maskY = y + boxH + 16;
    PlayerMaskFramebuffer maskFb = PlayerMaskFramebuffer.get();
    boolean maskFilled = maskFb.hasContent();
    guiGraphics.method_25294(x - 1, maskY - 1, x + boxW + 1, maskY + boxH + 1, 0xFFFFFFFF);
    guiGraphics.method_25294(x, maskY, x + boxW, maskY + boxH, 0xFF000000);
    RenderSystem.setShader(class_757::method_34542);
    RenderSystem.setShaderTexture(0, maskFb.getTarget().method_30277());
    class_287 maskBuffer = tessellator.method_60827(
        class_293.class_5596.field_27382, class_290.field_1585);
    maskBuffer.method_22918(m, x, maskY + boxH, 0).method_22913(0f, 0f);
    maskBuffer.method_22918(m, x + boxW, maskY + boxH, 0).method_22913(1f, 0f);
    maskBuffer.method_22918(m, x + boxW, maskY, 0).method_22913(1f, 1f);
    maskBuffer.method_22918(m, x, maskY, 0).method_22913(0f, 1f);
    class_9801 maskMesh = maskBuffer.method_60794();
    if (maskMesh != null) {
      // Draw failures for this and the next thumbnail are dropped without logging.
      try { class_286.method_43433(maskMesh); } catch (Throwable ignored) {}
    }

    int captionY = maskY - 10;
    guiGraphics.method_51433(class_310.method_1551().field_1772,
        "§dAS-Outline player mask" + (maskFilled ? " §a(active)" : " §c(empty)"), x, captionY, 0xFFFFFFFF, true);

    // Third thumbnail: mob-body occluder mask.
    int depthY = maskY + boxH + 16;
    MobBodyMaskFramebuffer mobFb = MobBodyMaskFramebuffer.get();
    boolean depthFilled = mobFb.hasContent();
    guiGraphics.method_25294(x - 1, depthY - 1, x + boxW + 1, depthY + boxH + 1, 0xFFFFFFFF);
    guiGraphics.method_25294(x, depthY, x + boxW, depthY + boxH, 0xFF000000);
    RenderSystem.setShader(class_757::method_34542);
    RenderSystem.setShaderTexture(0, mobFb.getTarget().method_30277());
    class_287 depthBuffer = tessellator.method_60827(
        class_293.class_5596.field_27382, class_290.field_1585);
    depthBuffer.method_22918(m, x, depthY + boxH, 0).method_22913(0f, 0f);
    depthBuffer.method_22918(m, x + boxW, depthY + boxH, 0).method_22913(1f, 0f);
    depthBuffer.method_22918(m, x + boxW, depthY, 0).method_22913(1f, 1f);
    depthBuffer.method_22918(m, x, depthY, 0).method_22913(0f, 1f);
    class_9801 depthMesh = depthBuffer.method_60794();
    if (depthMesh != null) {
      try { class_286.method_43433(depthMesh); } catch (Throwable ignored) {}
    }
    guiGraphics.method_51433(class_310.method_1551().field_1772,
        "§dAS-Outline occluder depth" + (depthFilled ? " §a(active)" : " §c(empty)"),
        x, depthY - 10, 0xFFFFFFFF, true);
  }

  /**
   * One ring/glow pass: H-dilation of the source silhouette into the
   * intermediate FB, then V-dilation blended into main
   * (ONE, ONE_MINUS_SRC_ALPHA).
   */
  private static void runCombinedPass(int sourceTexId,
                                      int rawSilhouetteTexId,
                                      IntermediateFramebuffer intermediateFb,
                                      class_310 mc, class_5944 dilateH,
                                      class_5944 dilateV,
                                      float dilationRadius, float solidRadius, float ringAlpha, float glowStrength,
                                      boolean worldGroup) {
    // Player mask, bound at TEXTURE2 for the V pass.
    PlayerMaskFramebuffer playerMaskFb = PlayerMaskFramebuffer.get();
    boolean maskActive = playerMaskFb.hasContent();

    // ---- Pass 1: H-blur → intermediate ----
    intermediateFb.bindOnly();
    RenderSystem.setShaderTexture(0, sourceTexId);
    // The lookup returns null when the shader has no such uniform, and the set is skipped. The
    // same guard applies to every uniform below.
    if (dilateH.method_34582("OutlineRadius") != null) {
      dilateH.method_34582("OutlineRadius").method_1251(dilationRadius);
    }
    // The H result replaces the intermediate contents outright, with no blending and no depth
    // test.
    RenderSystem.disableBlend();
    RenderSystem.disableDepthTest();
    RenderSystem.setShader(OutlineShaders::dilateH);
    drawFullscreenQuad();

    // ---- Pass 2: V-blur → main ----
    mc.method_1522().method_1235(false);

    RenderSystem.setShaderTexture(0, intermediateFb.getTarget().method_30277());
    // Unit 1 holds the possibly denoised source and unit 3 the raw silhouette, so the V pass can
    // read both.
    RenderSystem.setShaderTexture(1, sourceTexId);
    RenderSystem.setShaderTexture(2, playerMaskFb.getTarget().method_30277());
    // Raw (pre-denoise) silhouette at TEXTURE3.
    RenderSystem.setShaderTexture(3, rawSilhouetteTexId);
    // Mob-body occluder mask at TEXTURE4, item depth at TEXTURE5. The mob
    // mask is only active for the world group.
    MobBodyMaskFramebuffer mobMaskFb = MobBodyMaskFramebuffer.get();
    boolean mobMaskActive = worldGroup && OutlineConfig.mobBodyOcclusion
        && mobMaskFb.hasContent();
    // The mob mask is bound even when inactive. MobMaskActive tells the shader whether to use it,
    // and it is 1 only for the world group.
    RenderSystem.setShaderTexture(4, mobMaskFb.getTarget().method_30277());
    RenderSystem.setShaderTexture(5, ItemDepthFramebuffer.get().getTarget().method_30277());
    if (dilateV.method_34582("MobMaskActive") != null) {
      dilateV.method_34582("MobMaskActive").method_1251(mobMaskActive ? 1f : 0f);
    }
    if (dilateV.method_34582("OutlineColor") != null) {
      dilateV.method_34582("OutlineColor").method_1249(activeR, activeG, activeB);
    }
    if (dilateV.method_34582("OutlineRadius") != null) {
      dilateV.method_34582("OutlineRadius").method_1251(dilationRadius);
    }
    if (dilateV.method_34582("SolidRadius") != null) {
      dilateV.method_34582("SolidRadius").method_1251(solidRadius);
    }
    if (dilateV.method_34582("OutlineAlpha") != null) {
      dilateV.method_34582("OutlineAlpha").method_1251(ringAlpha);
    }
    if (dilateV.method_34582("GlowStrength") != null) {
      dilateV.method_34582("GlowStrength").method_1251(glowStrength);
    }
    if (dilateV.method_34582("PlayerMaskActive") != null) {
      dilateV.method_34582("PlayerMaskActive").method_1251(maskActive ? 1f : 0f);
    }
    if (dilateV.method_34582("DistanceFade") != null) {
      dilateV.method_34582("DistanceFade").method_1251(OutlineConfig.distanceFade);
    }
    if (dilateV.method_34582("Blur") != null) {
      dilateV.method_34582("Blur").method_1251(OutlineConfig.blur);
    }
    if (dilateV.method_34582("Sharpness") != null) {
      dilateV.method_34582("Sharpness").method_1251(OutlineConfig.sharpCorners ? 1.0f : 0.0f);
    }

    RenderSystem.enableBlend();
    // Premultiplied-alpha blend: result = src + dst * (1 - srcAlpha). The V shader's colour counts
    // as already multiplied by its alpha, and zero-alpha, zero-colour pixels leave main unchanged.
    RenderSystem.blendFunc(GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);

    RenderSystem.setShader(OutlineShaders::dilateV);
    drawFullscreenQuad();
  }

  private static void drawFullscreenQuad() {
    class_289 tessellator = class_289.method_1348();
    class_287 buffer = tessellator.method_60827(
        class_293.class_5596.field_27382, class_290.field_1585);
    buffer.method_22912(-1f, -1f, 0f).method_22913(0f, 0f);
    buffer.method_22912(1f, -1f, 0f).method_22913(1f, 0f);
    buffer.method_22912(1f, 1f, 0f).method_22913(1f, 1f);
    buffer.method_22912(-1f, 1f, 0f).method_22913(0f, 1f);
    class_9801 mesh = buffer.method_60794();
    // A null mesh means no geometry was built, so the draw is skipped.
    if (mesh != null) {
      try {
        class_286.method_43433(mesh);
      } catch (Throwable t) {
        CytaDor.LOGGER.warn("AS-Outline: fullscreen quad draw failed: {}", t.toString());
      }
    }
  }
}
