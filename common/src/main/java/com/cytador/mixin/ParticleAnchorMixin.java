package com.cytador.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.client.BEWLRCapture;
import com.cytador.client.CaptureCollector;
import com.cytador.client.CurrentItem;
import com.cytador.client.HeldItemDetection;
import com.cytador.client.OutlineConfig;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;
import com.cytador.client.contour.BewlrGeometry;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.particle.ParticleItemMatrix;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>Capture la matrice de rendu de l'objet tenu en main, pour le module de
 * particules ({@link ParticleItemMatrix}).
 *
 * <p>On se greffe juste après <code>applyTransform</code> dans le
 * <code>submit</code> de chaque couche : la pose contient alors la transfo
 * display complète de l'item.
 *
 * <p>La main (principale ou secondaire) est déduite du contexte courant. Aucune
 * action si Enchant Particles est désactivé.
 */
@Mixin(ItemStackRenderState.LayerRenderState.class)
public abstract class ParticleAnchorMixin {

    /**
     * Injected after applyTransform so the pose holds the item's full display transform. It runs
     * once per layer, so a multi-layer item rewrites the anchor several times per frame and the
     * last layer wins.
     */
    @Inject(
            method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState$LayerRenderState;applyTransform(Lcom/mojang/blaze3d/vertex/PoseStack$Pose;)V",
                    shift = At.Shift.AFTER))
    private void cytador$captureAnchor(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int color, CallbackInfo ci) {
        if (!OutlineConfig.enchantParticles) return;
        // Passe d'ombres (Iris) : on ignore ce rendu et on garde la derniere
        // ancre captee.
        if (IrisCompat.isRenderingShadowPass()) {
            OutlineDebug.bump("R.ancre.passeOmbres");
            return;
        }
        // Capture BEWLR : on publie la matrice de base pour la geometrie BEWLR,
        // sans toucher a l'ancre de la main.
        if (BEWLRCapture.capturing) {
            // Copied so that later changes to the pose stack cannot alter the published base
            // matrix.
            BewlrGeometry.baseCapture = new Matrix4f(pose.last().pose());
            return;
        }
        // Capture CONTOUR en cours : ce rendu n'est pas une ancre de main.
        if (CaptureCollector.capturing) {
            return;
        }

        // PUNCHY : l'item tenu est rendu en contexte troisieme personne ; on ne
        // capte que s'il est tenu localement.
        ItemDisplayContext ctx = CurrentItem.context();
        // Under Punchy the held item is drawn in third-person contexts. This branch always
        // returns, so those contexts never reach the first-person capture below.
        if (PunchyCompat.isActive() && (ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND)) {
            ItemStack rbStack0 = CurrentItem.stack();
            // Third-person renders of other entities are rejected here, so only the local player's
            // held item updates the Punchy anchor.
            boolean rbTenu = HeldItemDetection.heldLocalFirstPerson(rbStack0, ctx);
            if (OutlineDebug.enabled) OutlineDebug.bump(
                    "R.ancre.punchy.detection." + (rbTenu ? "retenu" : "refuse"),
                    String.valueOf(rbStack0.getItem()));
            if (rbTenu) {
                net.minecraft.client.Minecraft rbMc = net.minecraft.client.Minecraft.getInstance();
                // JOML mul changes its receiver in place. So rbMv is copied once for storage and
                // again before multiplying, and the two stored matrices share nothing.
                Matrix4f rbMv = new Matrix4f(RenderSystem.getModelViewMatrixCopy());
                Matrix4f rbPose = new Matrix4f(rbMv).mul(pose.last().pose());
                boolean rbDroite = ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
                // Main hand only when the rendered side matches the player's main arm. With no
                // player, the off-hand fields are written.
                boolean rbPrincipale = rbMc.player != null
                        && rbDroite == (rbMc.player.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT);
                // Wall-clock stamp stored with each matrix, so readers can tell how old the anchor
                // is.
                long rbNow = System.currentTimeMillis();
                if (rbPrincipale) {
                    ParticleItemMatrix.punchyMainPose = rbPose;
                    ParticleItemMatrix.punchyMainMV = rbMv;
                    ParticleItemMatrix.punchyMainStamp = rbNow;
                    // Pose without the model-view, kept next to the combined matrix.
                    ParticleItemMatrix.punchyMainPoseEye = new Matrix4f(pose.last().pose());
                } else {
                    ParticleItemMatrix.punchyOffPose = rbPose;
                    ParticleItemMatrix.punchyOffMV = rbMv;
                    ParticleItemMatrix.punchyOffStamp = rbNow;
                    ParticleItemMatrix.punchyOffPoseEye = new Matrix4f(pose.last().pose());
                }
                OutlineDebug.bump("R.diag.mvCapture", ParticleItemMatrix.rbSignature(rbMv));
                OutlineDebug.bump("R.diag.pose", ParticleItemMatrix.rbSignature(rbPose));
                if (OutlineDebug.enabled) OutlineDebug.bump("R.diag.poseSeule", ParticleItemMatrix.rbSignature(new Matrix4f(pose.last().pose())));
                if (rbMc.player != null) {
                    Vec3 rbLook = rbMc.player.getLookAngle();
                    if (OutlineDebug.enabled) OutlineDebug.bump("R.diag.regard",
                            String.format("avant(%.2f %.2f %.2f)", rbLook.x, rbLook.y, rbLook.z));
                }
                if (OutlineDebug.enabled) OutlineDebug.bump(
                        "R.ancre.punchy." + (rbPrincipale ? "principale" : "secondaire"),
                        String.format("t(%.3f %.3f %.3f)", rbPose.m30(), rbPose.m31(), rbPose.m32()));
            }
            // Returns whether the item was accepted or refused, so third-person contexts never
            // fall through.
            return;
        }
        // Seules les mains en premiere personne relevent de la capture.
        if (ctx != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                && ctx != ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            return;
        }

        // Matrice vue-modele × pose apres applyTransform : matrice de l'item tenu.
        Matrix4f m = new Matrix4f(RenderSystem.getModelViewMatrixCopy()).mul(pose.last().pose());
        Minecraft mc = Minecraft.getInstance();
        boolean droite = ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        boolean principale = mc.player != null && droite == (mc.player.getMainArm() == HumanoidArm.RIGHT);
        long t = System.currentTimeMillis();
        // Each hand keeps its own matrix and stamp, and a fresh matrix is assigned every time.
        if (principale) { ParticleItemMatrix.mainHand = m; ParticleItemMatrix.mainHandStamp = t; }
        else { ParticleItemMatrix.offHand = m; ParticleItemMatrix.offHandStamp = t; }
        if (OutlineDebug.enabled) OutlineDebug.bump("R.ancre." + (principale ? "principale" : "secondaire"),
                String.format("t(%.3f %.3f %.3f) m00=%.3f", m.m30(), m.m31(), m.m32(), m.m00()));
    }
}
