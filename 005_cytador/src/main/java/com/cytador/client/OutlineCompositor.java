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
import com.cytador.client.gl.GlProgram;
import com.cytador.client.gl.PostShaders;
import com.cytador.client.gl.ScreenQuad;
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
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Static per-frame state of the outline pipeline. The composite runs at most once per frame,
 * either early or from onGuiPre, which also resets the frame flags and blits the hand particles.
 */
public final class OutlineCompositor {
    private OutlineCompositor() {}

    private static boolean silhouetteRenderedThisFrame = false;
    private static boolean silhouetteCapturedLastFrame = false;
    private static boolean compositeAppliedThisFrame = false;

    private static float activeR = 1.0f;
    private static float activeG = 0.4f;
    private static float activeB = 0.9f;

    private static float lastItemDistance = 1.0f;
    private static final float REFERENCE_DISTANCE = 5.0f;

    // Flag « des particules ont été rendues dans le FB des particules de main ».
    // Posé par renderHandParticlesToFb, consommé (et reset) par le blit additif
    // dans onGuiPre.
    private static volatile boolean handParticlesPending = false;

    /**
     * Rend les particules de la main tenue dans {@link HandParticleFramebuffer}.
     * Le contenu est ensuite blitté en additif dans le FB principal par
     * {@link #blitHandParticles()} depuis {@link #onGuiPre}.
     */
    public static void renderHandParticlesToFb(Camera camera, float partialTick, LightTexture light) {
        // Une seule passe de particules de main par frame.
        if (handParticlesPending) return;
        // The flag is set before any work, so the one-pass-per-frame guard still holds when
        // rendering throws. onGuiPre then still blits whatever the hand buffer holds.
        handParticlesPending = true;
        final Minecraft mc = Minecraft.getInstance();
        // Framebuffer lié à l'entrée, restauré en sortie.
        int prevFb = GL11.glGetInteger(org.lwjgl.opengl.EXTFramebufferObject.GL_FRAMEBUFFER_BINDING_EXT);
        // Neutralise la phase Iris et force son passthrough pendant notre rendu.
        Object prevPhase = IrisCompat.setPhaseNone();
        boolean prevBypass = IrisCompat.setBypass(true);
        // Avec Punchy, la modelview est remplacée par la vue caméra pure le temps
        // du rendu, puis restaurée.
        boolean punchy = PunchyCompat.isActive();
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        // Tracks whether the push happened, so the finally block pops only a matrix it pushed.
        boolean pushed = false;
        try {
            HandParticleFramebuffer hpFb = HandParticleFramebuffer.get();
            hpFb.clearAndBind();

            if (punchy) {
                mvStack.pushMatrix();
                mvStack.set(buildCameraView(camera));
                RenderSystem.applyModelViewMatrix();
                pushed = true;
            }
            ParticleGlowCompositor.renderGlow(mc, camera, partialTick, light);
            // Rebinds the hand-particle target after renderGlow, so the hand pass writes into it
            // whatever renderGlow left bound.
            hpFb.getTarget().bindWrite(true);
            GlowEnchantParticle.renderHandPass = true;
            try {
                HandParticleRenderer.renderWithBorrowed(
                    mc.particleEngine, light, camera, partialTick,
                    GlowEnchantParticle.GLOW_ENCHANT_HAND);
            } finally {
                // Reset in finally so a throw cannot leave the hand-pass flag set for later
                // particle rendering.
                GlowEnchantParticle.renderHandPass = false;
            }
        } catch (Throwable t) {
            // On perd seulement les particules de main de cette frame.
            CytaDor.LOGGER.warn("AS-Outline: hand particle FB render failed: {}", t.toString());
            return;
        } finally {
            // Restores in reverse order of setup: modelview first, then the Iris bypass and phase,
            // then the framebuffer bound on entry. The early return in the catch still runs this
            // block.
            if (pushed) {
                mvStack.popMatrix();
                RenderSystem.applyModelViewMatrix();
            }
            IrisCompat.restoreBypass(prevBypass);
            IrisCompat.restorePhase(prevPhase);
            // Restaure le framebuffer lié à l'entrée.
            GlStateManager._glBindFramebuffer(
                org.lwjgl.opengl.EXTFramebufferObject.GL_FRAMEBUFFER_EXT, prevFb);
        }
    }

    /**
     * Construit une matrice de vue (rotation seule, sans translation) à partir
     * des vecteurs de la caméra ; les vecteurs gauche et avant sont inversés.
     */
    private static Matrix4f buildCameraView(Camera camera) {
        // The rows of the matrix are the camera axes: the negated left vector gives the right
        // axis, up stays as is, and the negated look vector gives +Z pointing backward, so a point
        // one block ahead maps to z = -1. Translation stays zero and m33 keeps 1 from the
        // identity.
        Vector3f lk  = camera.getLookVector();
        Vector3f lf  = camera.getLeftVector();
        Vector3f up  = camera.getUpVector();
        Matrix4f m = new Matrix4f();
        m.m00(-lf.x());
        m.m10(-lf.y());
        m.m20(-lf.z());
        m.m01(up.x());
        m.m11(up.y());
        m.m21(up.z());
        m.m02(-lk.x());
        m.m12(-lk.y());
        m.m22(-lk.z());
        return m;
    }

    /**
     * Capture le masque de spawn BEWLR de chaque main à partir du silhouetteFb
     * en cours. {@code worldGroup} vaut null sur le chemin immédiat (tous les
     * groupes à la fois), sinon il indique le groupe différé en cours.
     */
    private static void captureBewlrSpawnMask(OutlineFramebuffer silhouetteFb, Boolean worldGroup) {
        if (!OutlineConfig.enchantParticles) return;
        // En mode différé, ne capture que dans le groupe où l'item de main est
        // rendu (groupe monde si Punchy est actif).
        if (worldGroup != null
            && worldGroup.booleanValue() != PunchyCompat.isActive()) return;
        if (!BewlrSpawnMask.captureAutorisee()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Capture uniquement en vue première personne.
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) return;
        boolean punchy = PunchyCompat.isActive();
        captureHand(silhouetteFb, true,  isBewlrOutlined(mc, mc.player.getMainHandItem()),
            punchy ? ParticleItemMatrix.punchyMainPoseFrozen : ParticleItemMatrix.mainHand);
        captureHand(silhouetteFb, false, isBewlrOutlined(mc, mc.player.getOffhandItem()),
            punchy ? ParticleItemMatrix.punchyOffPoseFrozen : ParticleItemMatrix.offHand);
    }

    /** Chrono la capture d'une main BEWLR sous {@link PerfProbe.Slot#SPAWN_MASK} ;
     *  le vidage d'un slot non éligible n'est pas mesuré. */
    private static void captureHand(OutlineFramebuffer silhouetteFb, boolean mainHand, boolean bewlrOutlined, Matrix4f m) {
        // A null pose matrix is handled like an ineligible item: the slot is emptied so no stale
        // mask from an earlier frame remains.
        if (!bewlrOutlined || m == null) {
            // Item non éligible : vide le slot de cette main.
            BewlrSpawnMask.clearSlot(mainHand);
            return;
        }
        long t0 = PerfProbe.start();
        try {
            // Projection FP de la frame si disponible, sinon celle des particules de main.
            Matrix4f proj = DeferredSilhouette.lastFpProj != null
                ? DeferredSilhouette.lastFpProj : ParticleItemMatrix.handProj;
            BewlrSpawnMask.capture(silhouetteFb, m, proj, mainHand);
        } finally {
            PerfProbe.end(PerfProbe.Slot.SPAWN_MASK, t0);
        }
    }

    /**
     * Vrai si l'item est outliné et que son modèle demande la déprojection
     * ({@link BewlrSpawnMask#needsDeproject(BakedModel)}). Toute erreur de
     * résolution du modèle donne false.
     */
    private static boolean isBewlrOutlined(Minecraft mc, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (!OutlineTargets.shouldOutline(stack)) return false;
        try {
            // The model is resolved with seed 0. Any failure counts as not eligible.
            BakedModel model = mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0);
            return BewlrSpawnMask.needsDeproject(model);
        } catch (Throwable t) {
            return false;
        }
    }

    public static void markRendered() { silhouetteRenderedThisFrame = true; }
    public static boolean wasMarkedThisFrame() { return silhouetteRenderedThisFrame; }

    // Vrai si la frame précédente avait une silhouette.
    private static boolean ringUsedLastFrame = true;

    public static boolean ringPathActive() {
        return OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.RING
            || ringUsedLastFrame;
    }

    public static void setActiveColor(float r, float g, float b) {
        activeR = r; activeG = g; activeB = b;
    }

    public static void setItemDistance(float distance) {
        // Distances below 0.5 are stored as 0.5, for example 0.1 becomes 0.5.
        lastItemDistance = Math.max(0.5f, distance);
    }

    /** Lance la composite tôt, au plus une fois par frame. En mode différé
     * (Iris), elle est laissée à {@link #onGuiPre}. */
    public static void applyCompositeEarly() {
        if (!silhouetteRenderedThisFrame) return;
        if (compositeAppliedThisFrame) return;
        // With deferred outlines the composite is left entirely to onGuiPre.
        if (IrisCompat.useDeferredOutline()) return;
        // The flag is set before the composite runs, so a throwing composite is not retried in
        // onGuiPre this frame.
        compositeAppliedThisFrame = true;
        runCompositeLogic();
    }

    /** Lance la composite si une silhouette a été rendue et qu'elle n'a pas déjà
     * été faite cette frame ; sinon purge les masques différés. Dans les deux cas
     * les drapeaux sont remis à zéro pour la frame suivante, puis les particules
     * de main sont blittées. */
    public static void onGuiPre(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        // Mémorise le chemin de cette frame avant de consommer le marqueur.
        ringUsedLastFrame = silhouetteRenderedThisFrame;

        if (silhouetteRenderedThisFrame) {
            silhouetteRenderedThisFrame = false;
            silhouetteCapturedLastFrame = true;
            // Skipped when applyCompositeEarly already ran the composite, so it never runs twice
            // in one frame.
            if (!compositeAppliedThisFrame) {
                runCompositeLogic();
            }
            compositeAppliedThisFrame = false;
        } else {
            // Pas de silhouette : reset des flags et purge des masques différés.
            compositeAppliedThisFrame = false;
            silhouetteCapturedLastFrame = false;
            PlayerMaskRenderer.clearDeferredMobBodies();
            PlayerMaskRenderer.clearDeferredPlayerMask();
            DeferredSilhouette.clear();
            // Vide les masques pour que la prochaine composite ne lise pas un
            // contenu d'une frame précédente.
            PlayerMaskFramebuffer.get().reset();
            MobBodyMaskFramebuffer.get().reset();
        }

        // Runs after the composite, so the particles are added on top of the outline already in
        // the main target.
        blitHandParticles();
    }

    /**
     * Blit additif ({@code ONE, ONE}) du contenu de {@link HandParticleFramebuffer}
     * dans le FB principal, puis remise de l'état par défaut (blend, depth,
     * projection et modelview).
     */
    private static void blitHandParticles() {
        if (!handParticlesPending) return;
        // Consumed here, so each hand-particle render is blitted at most once.
        handParticlesPending = false;

        Minecraft mc = Minecraft.getInstance();
        mc.getMainRenderTarget().bindWrite(false);

        // Projection et modelview identité : le quad est directement en NDC (-1..1).
        // Les deux sont restaurées à la fin.
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack mvStack = RenderSystem.getModelViewStack();
        mvStack.pushMatrix();
        mvStack.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.ORTHOGRAPHIC_Z);

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // Additive blend: black pixels in the hand buffer leave the main image unchanged.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);

        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShaderTexture(0, HandParticleFramebuffer.get().getTarget().getColorTextureId());
        try {
            drawFullscreenQuad();
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: hand particle blit failed: {}", t.toString());
            return;
        } finally {
            mvStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, VertexSorting.ORTHOGRAPHIC_Z);
            // Blend, depth mask and depth test are reset to defaults, not to whatever was set
            // before.
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    private static void runCompositeLogic() {
        long t0 = PerfProbe.start();
        try {
            GlProgram dilateH = PostShaders.dilateH();
            GlProgram dilateV = PostShaders.dilateV();

            // Without both dilation shaders there is no composite. Deferred data and masks are
            // still purged so they do not carry into the next frame.
            if (dilateH == null || dilateV == null) {
                DeferredSilhouette.clear();
                PlayerMaskRenderer.clearDeferredMobBodies();
                PlayerMaskRenderer.clearDeferredPlayerMask();
                PlayerMaskFramebuffer.get().reset();
                MobBodyMaskFramebuffer.get().reset();
                return;
            }

            // Outline écran désactivé : purge et remise de l'état GL, sans composite.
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
            OutlineFramebuffer silhouetteFb = OutlineFramebuffer.get();
            IntermediateFramebuffer intermediateFb = IntermediateFramebuffer.get();

            if (IrisCompat.useDeferredOutline()) {
                PlayerMaskRenderer.flushDeferredPlayerMask();
            }

            // Occluders des mobs, puis profondeur des items FP et des items du monde,
            // avant les passes ring.
            PlayerMaskRenderer.flushDeferredMobBodies();
            DeferredSilhouette.renderFpItemsAsOccluders();
            DeferredSilhouette.renderWorldItemDepth();

            if (IrisCompat.useDeferredOutline()) {
                // Différé : par groupe (monde puis FP), passes ring puis capture
                // du masque de spawn de ce groupe.
                if (DeferredSilhouette.flushWorld()) {
                    runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, true);
                    captureBewlrSpawnMask(silhouetteFb, Boolean.TRUE);
                }
                if (DeferredSilhouette.flushFp()) {
                    runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, false);
                    captureBewlrSpawnMask(silhouetteFb, Boolean.FALSE);
                }
            } else {
                // Chemin immédiat : tous les groupes sont déjà dans silhouetteFb,
                // une seule passe ring dessine leur outline.
                runRingPasses(silhouetteFb, intermediateFb, mc, dilateH, dilateV, true);
                captureBewlrSpawnMask(silhouetteFb, null);
                // Deferred silhouettes are not consumed on this path, so they are dropped to keep
                // them out of the next frame.
                DeferredSilhouette.clear();
            }

            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            PlayerMaskFramebuffer.get().reset();
            MobBodyMaskFramebuffer.get().reset();
        } finally {
            PerfProbe.end(PerfProbe.Slot.COMPOSITE, t0);
        }
    }

    /**
     * Passes ring sur la silhouette du groupe courant dans silhouetteFb, suivies
     * d'une passe bloom plus large quand le glow dépasse 1. {@code worldGroup}
     * indique le groupe monde (occultation par les mobs possible).
     */
    private static void runRingPasses(
        OutlineFramebuffer silhouetteFb,
        IntermediateFramebuffer intermediateFb,
        Minecraft mc,
        GlProgram dilateH,
        GlProgram dilateV,
        boolean worldGroup
    ) {
        long t0 = PerfProbe.start();
        try {
        // The radius is at least 1 and the halo spans 3.5 times it, for example radius 2 gives a 7
        // px halo and a 9.8 px bloom.
        float radius    = Math.max(1f, OutlineConfig.radius);
        float intensity = Math.max(0f, OutlineConfig.intensity);
        float glowR     = radius * 3.5f;

        // Débruitage optionnel de la silhouette ; à défaut, on garde la silhouette brute.
        GlProgram silDenoise = PostShaders.silhouetteDenoise();
        // Defaults to the raw silhouette when the denoise shader is unavailable.
        int groupSilId = silhouetteFb.getTarget().getColorTextureId();
        if (silDenoise != null) {
            DenoisedSilhouetteFramebuffer denoiseFb = DenoisedSilhouetteFramebuffer.get();
            denoiseFb.clearAndBind();
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            silDenoise.use();
            silDenoise.sampler("Sampler0", 0, silhouetteFb.getTarget().getColorTextureId());
            ScreenQuad.draw();
            groupSilId = denoiseFb.getTarget().getColorTextureId();
        }

        boolean glow = OutlineConfig.outlineGlow;
        float glowAmount = Math.max(0f, OutlineConfig.glowAmount);
        // Intensity is clamped to the range 0 to 1 before being used as ring alpha.
        float ringOpacity = Math.min(1f, intensity);
        // The glow is half of glowAmount, for example 1.2 gives 0.6. It is 0 when glow is off.
        float glowStrength = glow ? glowAmount * 0.5f : 0f;
        // The raw silhouette is passed separately from the possibly denoised source, so the shader
        // can still sample the unfiltered shape.
        runCombinedPass(groupSilId, silhouetteFb.getTarget().getColorTextureId(), intermediateFb, mc, dilateH, dilateV,
            glowR, radius, ringOpacity, glowStrength, worldGroup);
        if (glow && glowAmount > 1f) {
            // Bloom : halo seul, plus large, proportionnel à l'excès de glow.
            float bloom = (glowAmount - 1f) * 0.4f;
            runCombinedPass(groupSilId, silhouetteFb.getTarget().getColorTextureId(), intermediateFb, mc, dilateH, dilateV,
                glowR * 1.4f, 0f, 0f, bloom, worldGroup);
        }
        } finally {
            PerfProbe.end(PerfProbe.Slot.RING, t0);
        }
    }

    public static void onGuiPost(GuiGraphics gg) {
        // Overlay debug du masque de spawn.
        if (OutlineConfig.debugSpawnMask) BewlrSpawnMask.debugRender(gg, gg.guiWidth(), gg.guiHeight());
        BewlrSpawnMask.finImage();
        // The measured frame is closed before the probe overlay draws, and this runs even when the
        // silhouette previews are off.
        PerfProbe.endFrame();             // ferme la frame mesurée
        PerfProbe.render(gg);
        // Aperçus debug : silhouette, masque joueur, profondeur des occluders.
        if (!OutlineConfig.debugShowSilhouette) return;
        int screenW = gg.guiWidth();
        int screenH = gg.guiHeight();
        // The preview is at most 220 px wide and a third of the screen, with the screen's aspect
        // ratio. At 960x540 this gives 220x123. Math.max guards a zero width.
        int boxW = Math.min(220, screenW / 3);
        int boxH = boxW * screenH / Math.max(1, screenW);
        int x = screenW - boxW - 6;
        int y = 30;
        OutlineFramebuffer dbgSilhouette = OutlineFramebuffer.get();
        gg.fill(x - 1, y - 1, x + boxW + 1, y + boxH + 1, 0xFFFFFFFF);
        gg.fill(x, y, x + boxW, y + boxH, 0xFF000000);
        PoseStack pose = gg.pose();
        Matrix4f m = pose.last().pose();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, dbgSilhouette.getTarget().getColorTextureId());
        Tesselator tess = Tesselator.getInstance();
        BufferBuilder bb = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // V runs from 0 at the bottom edge to 1 at the top, which flips the framebuffer image
        // upright because GL textures start at the bottom-left.
        bb.addVertex(m, x, y + boxH, 0f).setUv(0f, 0f);
        bb.addVertex(m, x + boxW, y + boxH, 0f).setUv(1f, 0f);
        bb.addVertex(m, x + boxW, y, 0f).setUv(1f, 1f);
        bb.addVertex(m, x, y, 0f).setUv(0f, 1f);
        MeshData mesh = bb.build();
        if (mesh != null) {
            try { BufferUploader.drawWithShader(mesh); } catch (Throwable t) {
                CytaDor.LOGGER.warn("AS-Outline: debug overlay draw failed: {}", t.toString());
            }
        }
        String status = silhouetteCapturedLastFrame ? " §a(active)" : " §c(empty)";
        gg.drawString(Minecraft.getInstance().font,
            "§dAS-Outline silhouette" + status, x, y - 10, 0xFFFFFFFF, true);

        // Masque joueur (PlayerMaskFramebuffer), sous la silhouette.
        int maskY = y + boxH + 16;
        PlayerMaskFramebuffer dbgPlayerMask = PlayerMaskFramebuffer.get();
        boolean maskFilled = dbgPlayerMask.hasContent();
        gg.fill(x - 1, maskY - 1, x + boxW + 1, maskY + boxH + 1, 0xFFFFFFFF);
        gg.fill(x, maskY, x + boxW, maskY + boxH, 0xFF000000);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, dbgPlayerMask.getTarget().getColorTextureId());
        BufferBuilder bb2 = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        bb2.addVertex(m, x, maskY + boxH, 0f).setUv(0f, 0f);
        bb2.addVertex(m, x + boxW, maskY + boxH, 0f).setUv(1f, 0f);
        bb2.addVertex(m, x + boxW, maskY, 0f).setUv(1f, 1f);
        bb2.addVertex(m, x, maskY, 0f).setUv(0f, 1f);
        MeshData mesh2 = bb2.build();
        if (mesh2 != null) {
            try { BufferUploader.drawWithShader(mesh2); } catch (Throwable ignored) {}
        }
        gg.drawString(Minecraft.getInstance().font,
            "§dAS-Outline player mask" + (maskFilled ? " §a(active)" : " §c(empty)"),
            x, maskY - 10, 0xFFFFFFFF, true);

        // Masque des occluders de mobs (MobBodyMaskFramebuffer).
        int mobY = maskY + boxH + 16;
        MobBodyMaskFramebuffer dbgMobBody = MobBodyMaskFramebuffer.get();
        boolean mobFilled = dbgMobBody.hasContent();
        gg.fill(x - 1, mobY - 1, x + boxW + 1, mobY + boxH + 1, 0xFFFFFFFF);
        gg.fill(x, mobY, x + boxW, mobY + boxH, 0xFF000000);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, dbgMobBody.getTarget().getColorTextureId());
        BufferBuilder bb3 = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        bb3.addVertex(m, x, mobY + boxH, 0f).setUv(0f, 0f);
        bb3.addVertex(m, x + boxW, mobY + boxH, 0f).setUv(1f, 0f);
        bb3.addVertex(m, x + boxW, mobY, 0f).setUv(1f, 1f);
        bb3.addVertex(m, x, mobY, 0f).setUv(0f, 1f);
        MeshData mesh3 = bb3.build();
        if (mesh3 != null) {
            try { BufferUploader.drawWithShader(mesh3); } catch (Throwable ignored) {}
        }
        gg.drawString(Minecraft.getInstance().font,
            "§dAS-Outline occluder depth" + (mobFilled ? " §a(active)" : " §c(empty)"),
            x, mobY - 10, 0xFFFFFFFF, true);
    }

    /**
     * Une passe complète : dilatation horizontale de la source vers
     * l'intermédiaire, puis dilatation verticale et composite de l'outline
     * dans le FB principal.
     */
    private static void runCombinedPass(
        int sourceTexId,
        int rawSilhouetteTexId,
        IntermediateFramebuffer intermediateFb,
        Minecraft mc,
        GlProgram dilateH,
        GlProgram dilateV,
        float dilationRadius,
        float solidRadius,
        float ringOpacity,
        float glowStrength,
        boolean worldGroup
    ) {
        PlayerMaskFramebuffer playerMaskFb = PlayerMaskFramebuffer.get();
        boolean maskActive = playerMaskFb.hasContent();

        // Passe 1 : dilate-H sourceTexId -> intermédiaire.
        intermediateFb.bindOnly();
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();

        dilateH.use();
        dilateH.sampler("Sampler0", 0, sourceTexId);
        dilateH.set("OutlineRadius", dilationRadius);
        ScreenQuad.draw();

        // Passe 2 : dilate-V sourceTexId + intermédiaire -> main (blend).
        mc.getMainRenderTarget().bindWrite(false);

        dilateV.use();
        dilateV.sampler("Sampler0", 0, intermediateFb.getTarget().getColorTextureId());
        dilateV.sampler("Sampler1", 1, sourceTexId);
        dilateV.sampler("Sampler2", 2, playerMaskFb.getTarget().getColorTextureId());
        // Sampler3 = silhouette brute, non débruitée.
        dilateV.sampler("Sampler3", 3, rawSilhouetteTexId);
        // Occultation par les corps de mobs : seulement pour le groupe monde,
        // si activée en config et si le masque a du contenu.
        MobBodyMaskFramebuffer mobMaskFb = MobBodyMaskFramebuffer.get();
        // Occlusion applies only to the world group, only when enabled, and only when the mob mask
        // has content. The sampler is bound regardless, and MobMaskActive tells the shader whether
        // to use it.
        boolean occlusionActive = worldGroup
            && OutlineConfig.mobBodyOcclusion && mobMaskFb.hasContent();
        dilateV.sampler("Sampler4", 4, mobMaskFb.getTarget().getColorTextureId());
        // Sampler5 = profondeur des items.
        dilateV.sampler("Sampler5", 5, ItemDepthFramebuffer.get().getTarget().getColorTextureId());
        dilateV.set("MobMaskActive", occlusionActive ? 1f : 0f);
        dilateV.set("OutlineColor", activeR, activeG, activeB);
        dilateV.set("OutlineRadius", dilationRadius);
        dilateV.set("SolidRadius", solidRadius);
        dilateV.set("OutlineAlpha", ringOpacity);
        dilateV.set("GlowStrength", glowStrength);
        dilateV.set("PlayerMaskActive", maskActive ? 1f : 0f);
        dilateV.set("DistanceFade", OutlineConfig.distanceFade);
        dilateV.set("Blur", OutlineConfig.blur);
        dilateV.set("Sharpness", OutlineConfig.sharpCorners ? 1f : 0f);

        RenderSystem.enableBlend();
        // ONE, ONE_MINUS_SRC_ALPHA treats the shader output as premultiplied alpha. Only alpha
        // darkens the underlying image, and colour is added as is.
        RenderSystem.blendFunc(
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );

        ScreenQuad.draw();
    }

    private static void drawFullscreenQuad() {
        Tesselator tess = Tesselator.getInstance();
        BufferBuilder bb = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // The corners are in NDC and only match the screen under the identity matrices set in
        // blitHandParticles. UV 0 to 1 covers the whole texture.
        bb.addVertex(-1f, -1f, 0f).setUv(0f, 0f);
        bb.addVertex( 1f, -1f, 0f).setUv(1f, 0f);
        bb.addVertex( 1f,  1f, 0f).setUv(1f, 1f);
        bb.addVertex(-1f,  1f, 0f).setUv(0f, 1f);
        MeshData mesh = bb.build();
        if (mesh != null) {
            try {
                BufferUploader.drawWithShader(mesh);
            } catch (Throwable t) {
                CytaDor.LOGGER.warn("AS-Outline: fullscreen quad draw failed: {}", t.toString());
            }
        }
    }
}
