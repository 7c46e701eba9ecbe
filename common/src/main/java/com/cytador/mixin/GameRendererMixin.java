/*
 * Hooks fixed points of GameRenderer's frame so outline compositing and hand enchant particles
 * happen at the right stage. The head of render pulses and syncs the glint before anything draws.
 * The head of renderItemInHand stores the world projection in FrameCamera, and the hook after
 * feature dispatch in that same call reads it before compositing and drawing hand particles. The
 * return of renderItemInHand composes the hand, and the hook after renderLevel inside render blits
 * the hand particles again. State passes through static holders such as FrameCamera and
 * ParticleItemMatrix, plus the two shadowed renderer fields.
 */
package com.cytador.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.client.DeferredSilhouette;
import com.cytador.client.GlintPulse;
import com.cytador.client.GlintTexture;
import com.cytador.client.HandRenderPass;
import com.cytador.client.OutlineCompositor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.PerfProbe;
import com.cytador.client.RenderStageMarker;
import com.cytador.client.compat.GnetumCompat;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;
import com.cytador.client.contour.ContourHandPass;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.gl.FrameCamera;
import com.cytador.client.particle.ParticleGlowCompositor;
import com.cytador.client.particle.ParticleItemMatrix;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    /**
     * The renderer's lightmap, passed unchanged to the glow draw and the hand particle draw below.
     */
    @Shadow private Lightmap lightmap;
    /**
     * The renderer's HUD projection; its matrix becomes the hand projection that
     * ParticleItemMatrix exposes to particle code.
     */
    @Shadow private Projection hudProjection;


    // Debut de frame : pulse du glint + compteurs de debug, le plus tot possible.
    @Inject(method = "render(Lnet/minecraft/client/DeltaTracker;Z)V", at = @At("HEAD"))
    private void cytador$glintPulse(DeltaTracker deltaTracker, boolean renderLevel, CallbackInfo ci) {
        // Stage labels advance through the frame: this one, then the after-features label in the
        // hand hook, then the GUI label set in GuiMixin.
        RenderStageMarker.set("1 debut de frame");
        GlintPulse.apply();
        GlintTexture.sync();
        OutlineDebug.frame();
        OutlineDebug.bump("0.frame");
        // Records whether a color output override is still set as the frame starts; the label
        // string is only built when debug is on.
        if (OutlineDebug.enabled) OutlineDebug.bump("A.cible.0debutFrame",
                RenderSystem.outputColorTextureOverride != null ? "OVERRIDE VIVANT" : "aucun");
    }


    // A la fin du rendu de la main : on compose la main maintenant.
    @Inject(method = "renderItemInHand(Lnet/minecraft/client/renderer/state/level/CameraRenderState;FLorg/joml/Matrix4fc;)V",
            at = @At("RETURN"))
    private void cytador$ordreFinMain(CameraRenderState cameraState, float partialTick, Matrix4fc modelViewMatrix,
            CallbackInfo ci) {
        if (OutlineDebug.enabled) OutlineDebug.bump("Z.ordre.finRenderItemInHand",
                "ajoutsMain=" + DeferredSilhouette.ajoutsMainCeFrame());
        // Runs at each return of renderItemInHand, after the feature-dispatch hook below has
        // already composited and drawn hand particles.
        OutlineCompositor.composerMainMaintenant();
    }

    @Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;)V", at = @At("RETURN"))
    private void cytador$ordreFinMonde(DeltaTracker deltaTracker, CallbackInfo ci) {
        // Only traces the hand-add count at the end of renderLevel; no render state changes here.
        if (OutlineDebug.enabled) OutlineDebug.bump("Z.ordre.finRenderLevel",
                "ajoutsMain=" + DeferredSilhouette.ajoutsMainCeFrame());
    }

    @Inject(method = "renderItemInHand(Lnet/minecraft/client/renderer/state/level/CameraRenderState;FLorg/joml/Matrix4fc;)V",
            at = @At("HEAD"))
    private void cytador$captureFrameCamera(CameraRenderState cameraState, float partialTick,
            Matrix4fc modelViewMatrix, CallbackInfo ci) {
        // Projection monde de la frame et etat camera, lus par les captures de la frame.
        FrameCamera.captureProjection(cameraState.projectionMatrix, cameraState);
    }

    // Apres le dispatch des features de la main : composite puis particules d'enchant de la main.
    @Inject(method = "renderItemInHand(Lnet/minecraft/client/renderer/state/level/CameraRenderState;FLorg/joml/Matrix4fc;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher;renderAllFeatures(Lnet/minecraft/client/renderer/SubmitNodeStorage;)V",
                    shift = At.Shift.AFTER))
    private void cytador$afterHandsWithItems(CameraRenderState cameraState, float partialTick,
            Matrix4fc modelViewMatrix, CallbackInfo ci) {
        // The camera is fetched before the level check but is only used further down, once a level
        // exists.
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        GnetumCompat.ensureUncached();
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, the hook leaves before clearing the contour pass or the hand-pass
        // state, so both keep their previous contents.
        if (mc.level == null) return;
        // toujours vider la passe contour et l'etat de la passe main d'abord.
        ContourHandPass.clear();
        HandRenderPass.reset();
        // Projection monde de la frame ; sans elle, rien a faire.
        Matrix4f rbFrameProj = FrameCamera.get();
        // FrameCamera.get returns what the head hook of renderItemInHand captured; null means
        // there is no projection this frame, so neither the composite nor the particles run.
        if (rbFrameProj == null) {
            return;
        }
        // Projection du HUD utilisee pour le rendu de la main.
        Matrix4f rbHandProjection = this.hudProjection.getMatrix(new Matrix4f());
        // Published for the particle passes drawn later in this hook.
        ParticleItemMatrix.handProj = rbHandProjection;
        // With a shader pack, the first-person composite always runs here; without one,
        // applyCompositeEarly runs only when compositeDejaFait reports that none has been done.
        // PerfProbe times each branch.
        if (IrisCompat.isShaderPackActive()) {
            long rbTcomp = PerfProbe.debutComposite();
            OutlineCompositor.compositeFirstPersonNow();
            PerfProbe.finComposite(rbTcomp);
        } else if (!OutlineCompositor.compositeDejaFait()) {
            long rbTcomp = PerfProbe.debutComposite();
            OutlineCompositor.applyCompositeEarly();
            PerfProbe.finComposite(rbTcomp);
        }
        OutlineDebug.bump("5.hand.projPosee");
        // When enchant particles are off, the hook ends after the composite and skips the pose
        // freeze and both particle draws.
        if (!OutlineConfig.enchantParticles) return;
        if (OutlineDebug.enabled) OutlineDebug.bump("A.cible.2passeMain",
                RenderSystem.outputColorTextureOverride != null ? "OVERRIDE VIVANT" : "aucun");

        OutlineDebug.once("5.hand.projMonde", () -> OutlineDebug.mat(rbFrameProj));
        OutlineDebug.once("5.hand.projBras", () -> OutlineDebug.mat(rbHandProjection));
        // Punchy : on gele une copie des dernieres poses main/secondaire.
        if (PunchyCompat.isActive()) {
            // The frozen poses are new copies, so later writes to the live main and offhand
            // matrices do not move them; a null live pose leaves the previous frozen value in
            // place.
            Matrix4f pm = ParticleItemMatrix.punchyMainPose, po = ParticleItemMatrix.punchyOffPose;
            if (pm != null) ParticleItemMatrix.punchyMainPoseFrozen = new Matrix4f(pm);
            if (po != null) ParticleItemMatrix.punchyOffPoseFrozen = new Matrix4f(po);
        }
        // With outlines enabled, applyCompositeEarly runs again here regardless of the
        // compositeDejaFait check above.
        if (OutlineConfig.enabled) {
            RenderStageMarker.set("3 apres renderAllFeatures");
            long rbTcomp = PerfProbe.debutComposite();
            OutlineCompositor.applyCompositeEarly();
            PerfProbe.finComposite(rbTcomp);
        }
        // The shader state is read again here. With a pack, only the hand particles go to the
        // framebuffer; without one, the particle glow is drawn first and the particles after it.
        boolean rbShaders = IrisCompat.isShaderPackActive();
        if (OutlineDebug.enabled) OutlineDebug.bump(rbShaders ? "5.hand.brancheShaders" : "5.hand.brancheVanilla");
        if (rbShaders) {
            OutlineCompositor.renderHandParticlesToFb(camera, partialTick, this.lightmap);
        } else {
            // chemin vanilla : d'abord le glow des particules, puis les particules de la main.
            ParticleGlowCompositor.renderGlow(mc, camera, partialTick, this.lightmap);
            OutlineCompositor.renderHandParticlesToFb(camera, partialTick, this.lightmap);
        }
    }

    // Apres renderLevel : re-blit des particules d'enchant de la main.
    @Inject(method = "render(Lnet/minecraft/client/DeltaTracker;Z)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel(Lnet/minecraft/client/DeltaTracker;)V", shift = At.Shift.AFTER))
    private void cytador$blitRunesTardif(DeltaTracker deltaTracker, boolean tick, CallbackInfo ci) {
        OutlineDebug.jalon("J.runes.blitTardif");
        // Re-blits the hand particles once renderLevel has returned, before the rest of render
        // continues.
        OutlineCompositor.blitHandParticles();
    }

}
