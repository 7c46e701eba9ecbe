package com.cytador.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.client.OutlineConfig;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;
import com.cytador.geom.RuneMotion;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1060;
import net.minecraft.class_1306;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3999;
import net.minecraft.class_4002;
import net.minecraft.class_4003;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_638;
import net.minecraft.class_703;
import net.minecraft.class_707;
import net.minecraft.class_746;
import net.minecraft.class_757;

import org.jetbrains.annotations.Nullable;

/**
 * Particle that either lives in the world or follows the camera and the held item ("hand"). Hand
 * particles are re-placed on every render frame and are removed as soon as their slot matrix goes
 * stale or is reset.
 */
public final class GlowEnchantParticle extends class_4003 {

    /** Vrai seulement pendant notre passage de rendu des particules main. */
    public static volatile boolean renderHandPass = false;

    /** Époque de reset par main ; une particule main d'une époque antérieure est retirée. */
    public static volatile int handEpochMain = 0;
    public static volatile int handEpochOff = 0;

    /** Frames consécutives hors masque tolérées pour une rune BEWLR. */
    private static final int RB_OFFMASK_MAX = 12;

    public static final class_3999 GLOW_ENCHANT_HAND = new class_3999() {
        @Nullable
        @Override
        public class_287 method_18130(class_289 tesselator, class_1060 textureManager) {
            // Garde-fou : le type main ne doit être servi que via notre passage.
            if (!renderHandPass) return null;
            // Hand particles ignore depth and write none, so the item model never hides them.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, class_1059.field_17898);
            RenderSystem.enableBlend();
            // Additive blending (SRC_ALPHA, ONE), unlike the IP types, which use src-over.
            RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
            RenderSystem.setShader(class_757::method_34546);
            return tesselator.method_60827(class_293.class_5596.field_27382, class_290.field_1584);
        }

        @Override
        public String toString() {
            return "GLOW_ENCHANT_HAND";
        }
    };

    /** IP en première personne par atlas source. */
    private static final Map<class_2960, class_3999> HAND_IP_TYPES = new ConcurrentHashMap<>();

    /** IP monde par atlas source. */
    private static final Map<class_2960, class_3999> WORLD_IP_TYPES = new ConcurrentHashMap<>();

    /** Types IP main, dessinés après le type glint par HandParticleRenderer. */
    public static Collection<class_3999> handIpTypes() {
        // Live view of the map. Atlases added during a render pass can show up in an ongoing
        // iteration without throwing.
        return HAND_IP_TYPES.values();
    }

    /**
     * One type instance per atlas, reused through computeIfAbsent. The engine keys its particle
     * queues by type, so a new instance per call would scatter particles of the same atlas across
     * separate queues.
     */
    private static class_3999 handIp(class_2960 atlas) {
        return HAND_IP_TYPES.computeIfAbsent(atlas, (final class_2960 key) -> new class_3999() {
            @Nullable
            @Override
            public class_287 method_18130(class_289 tesselator, class_1060 textureManager) {
                if (!renderHandPass) return null; // garde-fou : main seulement via notre passage
                RenderSystem.disableDepthTest(); // nimbus en première personne : reste visible
                RenderSystem.depthMask(false);
                RenderSystem.setShaderTexture(0, key);
                RenderSystem.enableBlend();
                // src-over standard, comme l'IP monde.
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShader(class_757::method_34546);
                return tesselator.method_60827(class_293.class_5596.field_27382, class_290.field_1584);
            }

            @Override
            public String toString() {
                return "GLOW_ENCHANT_HAND_IP[" + key + "]";
            }
        });
    }

    private static class_3999 worldIp(class_2960 atlas) {
        return WORLD_IP_TYPES.computeIfAbsent(atlas, (final class_2960 key) -> new class_3999() {
            @Nullable
            @Override
            public class_287 method_18130(class_289 tesselator, class_1060 textureManager) {
                // Unlike the hand types, this type writes depth and leaves the depth test as the
                // caller set it.
                RenderSystem.depthMask(true);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc(); // src-over
                RenderSystem.setShaderTexture(0, key);
                RenderSystem.setShader(class_757::method_34546);
                return tesselator.method_60827(class_293.class_5596.field_27382, class_290.field_1584);
            }

            @Override
            public String toString() {
                return "GLOW_ENCHANT_WORLD_IP[" + key + "]";
            }
        });
    }

    /** Teinte 0xRRGGBB appliquée au prochain spawn à sprite borrowé ; -1 = aucune. */
    public static int pendingTint = -1;

    /** 1 = main principale, 0 = main secondaire, -1 = auto selon le côté de la caméra. */
    public static int pendingMainHand = -1;

    /** Frames du sprite borrowé, consommées par le prochain spawn ; null = pas de sprite borrowé (glint). */
    @Nullable
    public static List<class_1058> pendingSprites;

    /**
     * Set only by Provider when a non-empty pending sprite list was consumed. It is always paired
     * with a non-null borrowedAtlas.
     */
    private boolean borrowedSprite;
    /** Atlas source du sprite borrowé (clé de l'IP) ; null = pas de sprite borrowé. */
    @Nullable
    private class_2960 borrowedAtlas;
    /** Frames animées du sprite borrowé ; null = pas de sprite borrowé. */
    @Nullable
    private List<class_1058> borrowedFrames;
    private int borrowedFrame;
    /** Ticks par frame du sprite borrowé. */
    private static final int BORROWED_FRAME_TICKS = 2;

    private final boolean followCam;
    /** Offset caméra (droite, haut, avant) au spawn. */
    private double camOffX, camOffY, camOffZ;

    // ---------- Mode runes ----------
    /** Mouvement des runes (arc, bob, turbulence). */
    private final RuneMotion rbMotion;
    /** Drift cumulé dans l'espace caméra (droite, haut, avant) ajouté à l'offset au rendu. */
    private double rbDriftX, rbDriftY, rbDriftZ;
    /** Spin de roue par rune. */
    private final float rbSpin;

    /**
     * Stays true for world particles. For hand particles the constructor fixes it once, and the
     * epoch and matrix checks read it afterwards.
     */
    private boolean useMainMatrix = true;
    private final float baseQuadSize;

    /**
     * Random offsets drawn at spawn for hand particles. Ranges are ±0.3, ±0.4 and ±0.1.
     */
    private float punchyLx, punchyLy, punchyLz;
    /** Position locale du point du sprite hôte échantillonné au spawn (épingle les runes sur la forme). */
    private float spriteMx, spriteMy, spriteMz = 0.5f;
    /**
     * With no sampled point, spriteMx and spriteMy stay 0 and spriteMz stays 0.5. The initializer
     * applies only to spriteMz.
     */
    private boolean hasSprite = false;
    /** BEWLR : sprite vu en perspective (forme projetée) → masque d'occultation en espace clip. */
    private boolean isBewlr = false;
    /**
     * Captured when the object is built. Any later increment of the static epoch makes the
     * particle stale.
     */
    private final int spawnEpochMain = GlowEnchantParticle.handEpochMain;
    private final int spawnEpochOff = GlowEnchantParticle.handEpochOff;

    /** Vrai si la matrice du slot de cette particule a été réinitialisée depuis le spawn. */
    private boolean rbEpochStale() {
        // Compares only the slot chosen at spawn, so a reset of the other hand leaves this
        // particle alone.
        return useMainMatrix ? (spawnEpochMain != GlowEnchantParticle.handEpochMain)
                             : (spawnEpochOff != GlowEnchantParticle.handEpochOff);
    }

    private int rbOffMaskFrames = 0;

    private GlowEnchantParticle(final class_638 level, final double x, final double y, final double z,
                                final double vx, final double vy, final double vz, final boolean hand) {
        super(level, x, y, z, vx, vy, vz);
        // vy is not kept: this component is forced to zero, while vx and vz are stored as given.
        this.field_3852 = vx;
        this.field_3869 = 0.0D;
        this.field_3850 = vz;
        this.followCam = hand;
        // Mode runes : état propre à la particule (arc/bob/jitter/spin aléatoires).
        this.rbMotion = new RuneMotion(level.field_9229::method_43057);
        // nextInt(17) - 8 gives a whole number of degrees in -8..+8, stored as radians. It is
        // scaled by runeSpin on each tick.
        this.rbSpin = (float) Math.toRadians(level.field_9229.method_43048(17) - 8); // ~ -8..+8 °/tick
        // Étale les runes en profondeur.
        if (hand) {
            // Initial depth spread of ±0.105 × runeDepth along the camera forward axis.
            this.rbDriftZ = (level.field_9229.method_43058() - 0.5) * 0.21 * OutlineConfig.runeDepth;
        }
        // Durée de vie : plus longue en monde qu'en main.
        final int rbBase = this.followCam ? 22 : 40;
        final int rbSpread = this.followCam ? 14 : 20;
        final float rbMul = Math.max(0.05F, OutlineConfig.runeLifetime);
        // Hand lifetime is 22..35 ticks and world lifetime is 40..59, then multiplied. For
        // example, with runeLifetime 0.5 the hand range becomes 11..18. The 0.05 floor gives 22 ×
        // 0.05 = 1.1, which rounds to 1 and is raised to the minimum of 2.
        this.field_3847 = Math.max(2, Math.round((rbBase + level.field_9229.method_43048(rbSpread)) * rbMul));

        // Quad size is in 0.02..0.04. The render size scales it again by particleScale.
        this.baseQuadSize = 0.02F + level.field_9229.method_43057() * 0.02F;
        this.field_17867 = this.baseQuadSize;
        this.field_3841 = 1.0F;
        this.field_3862 = false;
        this.field_3844 = 0.0F;
        if (this.followCam) {
            final class_4184 cam = class_310.method_1551().field_1773.method_19418();
            final class_243 camPos = cam.method_19326();
            final org.joml.Vector3f l = cam.method_19335();
            final org.joml.Vector3f lf = cam.method_35689();
            final org.joml.Vector3f u = cam.method_19336();
            final class_243 look = new class_243(l.x(), l.y(), l.z());
            // Negating this camera vector gives the right axis. The offsets here and in
            // method_3074 use the same (right, up, forward) frame.
            final class_243 right = new class_243(-lf.x(), -lf.y(), -lf.z());
            final class_243 up = new class_243(u.x(), u.y(), u.z());
            final class_243 rel = new class_243(x - camPos.field_1352, y - camPos.field_1351, z - camPos.field_1350);
            this.camOffX = rel.method_1026(right);
            this.camOffY = rel.method_1026(up);
            this.camOffZ = rel.method_1026(look);
            // Main du slot imposée si fournie ; sinon selon le côté de la caméra.
            this.useMainMatrix = pendingMainHand >= 0 ? pendingMainHand == 1 : this.camOffX >= 0;
            this.punchyLx = (level.field_9229.method_43057() - 0.5f) * 0.6f;
            this.punchyLy = (level.field_9229.method_43057() - 0.5f) * 0.8f;
            this.punchyLz = (level.field_9229.method_43057() - 0.5f) * 0.2f;
            // Point du sprite hôte au spawn : BEWLR sinon objet tenu.
            final float[] sc = new float[]{0f, 0f, 0.5f};
            // A pending BEWLR point takes precedence over the held-item sample. Only a BEWLR point
            // enables the clip-space mask.
            if (BewlrSpawnMask.consumePending(sc)) {
                this.spriteMx = sc[0]; this.spriteMy = sc[1]; this.spriteMz = sc[2]; this.hasSprite = true;
                this.isBewlr = true;   // forme projetée → masque d'occultation en espace clip
            } else if (HeldItemShapeSampler.consumePending(sc)) {
                this.spriteMx = sc[0]; this.spriteMy = sc[1]; this.spriteMz = sc[2]; this.hasSprite = true;
            }
        }
    }

    @Override
    public float method_18132(final float partialTick) {
        // The 0.05 floor keeps a zero or negative particleScale from collapsing the quad.
        return this.baseQuadSize * Math.max(0.05F, OutlineConfig.particleScale);
    }

    @Override
    public int method_3068(final float partialTick) {
        // Hand particles use a fixed light value instead of the level-based one from super.
        return this.followCam ? 15728880 : super.method_3068(partialTick);
    }

    @Override
    public class_3999 method_18122() {
        if (this.borrowedSprite && this.borrowedAtlas != null) {
            // A borrowed sprite needs the IP type of its own atlas, because the glint types bind a
            // fixed texture.
            return this.followCam ? handIp(this.borrowedAtlas) : worldIp(this.borrowedAtlas);
        }
        return this.followCam ? GLOW_ENCHANT_HAND : class_3999.field_17829;
    }

    @Override
    public void method_3070() {
        // Slot main réinitialisé : retire la particule.
        if (this.followCam && rbEpochStale()) {
            // Checked before the frame animation, so a stale particle does no further work.
            this.method_3085();
            return;
        }
        if (this.borrowedFrames != null && this.borrowedFrames.size() > 1) {
            // The counter wraps at size × 2, and the frame index is counter / 2. With 3 frames the
            // counter runs 0..5 and the frame changes every 2 ticks. A single frame is never
            // re-set.
            this.borrowedFrame = (this.borrowedFrame + 1) % (this.borrowedFrames.size() * BORROWED_FRAME_TICKS);
            this.method_18141(this.borrowedFrames.get(this.borrowedFrame / BORROWED_FRAME_TICKS));
        }
        // Mode main : matrice du slot pas à jour → retire la particule.
        if (this.followCam && !ParticleItemMatrix.isFresh(this.useMainMatrix)) {
            this.method_3085();
            return;
        }
        // Previous position is copied before moving, so interpolation spans exactly this tick's
        // motion.
        this.field_3858 = this.field_3874;
        this.field_3838 = this.field_3854;
        this.field_3856 = this.field_3871;
        // Age is compared before incrementing. With lifetime 30, the particle moves on 30 ticks
        // and is removed on the 31st.
        if (this.field_3866++ >= this.field_3847) {
            this.method_3085();
            return;
        }
        // Avance le mouvement des runes (gravité, ondulation) puis le spin de roue.
        this.rbMotion.advance(1.0f, -OutlineConfig.runeGravity, OutlineConfig.runeWaver);
        // Hand drift is kept in camera space and added at render time. World particles move their
        // world position directly.
        if (this.followCam) {
            this.rbDriftX += this.rbMotion.dx();
            this.rbDriftY += this.rbMotion.dy();
            this.rbDriftZ += this.rbMotion.dz();
        } else {
            this.field_3874 += this.rbMotion.dx();
            this.field_3854 += this.rbMotion.dy();
            this.field_3871 += this.rbMotion.dz();
        }
        this.field_3857 = this.field_3839;
        // The previous roll angle is saved first so the render interpolates the spin.
        this.field_3839 += this.rbSpin * OutlineConfig.runeSpin;

        // Fade-out linéaire au-delà de 65% de la durée de vie.
        final float fadeStart = this.field_3847 * 0.65f;
        if (this.field_3866 > fadeStart) {
            // With lifetime 40, the fade starts at 26. At age 33 alpha is 1 − 7/14 = 0.5, and it
            // reaches 0 at age 40.
            this.field_3841 = Math.max(0f, 1f - (this.field_3866 - fadeStart) / (this.field_3847 - fadeStart));
        }
    }

    /** BEWLR : vrai si la rune est hors forme/hors champ. */
    private boolean rbBewlrOffMask() {
        final class_243 cp = class_310.method_1551().field_1773.method_19418().method_19326();
        final org.joml.Vector4f clip = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix())
                .mul(RenderSystem.getModelViewMatrix())
                .transform(new org.joml.Vector4f((float) (this.field_3874 - cp.field_1352),
                        (float) (this.field_3854 - cp.field_1351),
                        (float) (this.field_3871 - cp.field_1350), 1f));
        // A non-finite or near-zero w cannot be divided, so the rune counts as outside the mask.
        if (!Float.isFinite(clip.x()) || !Float.isFinite(clip.w()) || Math.abs(clip.w()) < 1e-5f) return true;
        if (clip.w() < 0) return true; // derrière la caméra
        // The mask is tested on normalized device x and y, which are clip x and y divided by w.
        return BewlrSpawnMask.isFarFromMask(clip.x() / clip.w(), clip.y() / clip.w());
    }

    /** Drift runes (espace caméra) → monde. Nul tant que les trois composantes sont nulles. */
    private class_243 rbWorldDrift(final class_4184 cam) {
        if (this.rbDriftX == 0 && this.rbDriftY == 0 && this.rbDriftZ == 0) return class_243.field_1353;
        final org.joml.Vector3f r = cam.method_35689();
        final org.joml.Vector3f u = cam.method_19336();
        final org.joml.Vector3f l = cam.method_19335();
        return new class_243(-r.x() * this.rbDriftX + u.x() * this.rbDriftY + l.x() * this.rbDriftZ,
                -r.y() * this.rbDriftX + u.y() * this.rbDriftY + l.y() * this.rbDriftZ,
                -r.z() * this.rbDriftX + u.z() * this.rbDriftY + l.z() * this.rbDriftZ);
    }

    @Override
    public void method_3074(final class_4588 buffer, final class_4184 camera, final float partialTick) {
        // Mode main : recale la position sur la main à chaque frame de rendu (prev* = position courante).
        if (this.followCam) {
            // Slot réinitialisé depuis le spawn → retire la particule.
            if (rbEpochStale()) { this.method_3085(); return; }
            // Masque BEWLR : retirée après RB_OFFMASK_MAX frames consécutives hors masque.
            if (this.isBewlr && this.field_3866 > 0) {
                // Skipped on the first tick. Only consecutive frames count, and any frame inside
                // the mask resets the counter.
                if (rbBewlrOffMask()) {
                    if (++this.rbOffMaskFrames >= RB_OFFMASK_MAX) { this.method_3085(); return; }
                } else {
                    this.rbOffMaskFrames = 0;
                }
            }
            final class_243 camPos = camera.method_19326();
            final org.joml.Vector3f l = camera.method_19335();     // forward caméra
            final org.joml.Vector3f lf = camera.method_35689();    // gauche
            final org.joml.Vector3f u = camera.method_19336();     // haut
            final class_243 look = new class_243(l.x(), l.y(), l.z());
            final class_243 right = new class_243(-lf.x(), -lf.y(), -lf.z());
            final class_243 up = new class_243(u.x(), u.y(), u.z());

            // Sprite hôte : épinglé à la géométrie de l'objet via la matrice du slot (hors Punchy).
            if (this.hasSprite && !PunchyCompat.isActive()) {
                final org.joml.Matrix4f m = this.useMainMatrix ? ParticleItemMatrix.mainHand
                        : ParticleItemMatrix.offHand;
                if (m != null) {
                    final org.joml.Vector3f e = m.transformPosition(this.spriteMx, this.spriteMy, this.spriteMz,
                            new org.joml.Vector3f());
                    // The slot matrix yields a view-space point, and the inverse model-view turns
                    // it back into an offset from the camera position.
                    final org.joml.Matrix4f invMv = new org.joml.Matrix4f(RenderSystem.getModelViewMatrix()).invert();
                    final org.joml.Vector3f camRel = invMv.transformPosition(e.x(), e.y(), e.z(), new org.joml.Vector3f());
                    final class_243 cp = camera.method_19326();
                    // Drift converti en monde puis ajouté.
                    final class_243 rbD = rbWorldDrift(camera);
                    // Previous and current positions are set together so super's interpolation
                    // draws exactly at the pinned point, with no lag behind the hand.
                    this.field_3874 = this.field_3858 = cp.field_1352 + camRel.x() + rbD.field_1352;
                    this.field_3854 = this.field_3838 = cp.field_1351 + camRel.y() + rbD.field_1351;
                    this.field_3871 = this.field_3856 = cp.field_1350 + camRel.z() + rbD.field_1350;
                    super.method_3074(buffer, camera, partialTick);
                    return;
                }
                // Pas de matrice du slot → replis ci-dessous.
            }
            // Punchy.
            if (PunchyCompat.isActive()) {
                final org.joml.Matrix4f pose = this.useMainMatrix ? ParticleItemMatrix.punchyMainPose : ParticleItemMatrix.punchyOffPose;
                final org.joml.Matrix4f capMv = this.useMainMatrix ? ParticleItemMatrix.punchyMainMV : ParticleItemMatrix.punchyOffMV;
                if (this.hasSprite && pose != null) {
                    final org.joml.Vector3f e = pose.transformPosition(this.spriteMx, this.spriteMy, this.spriteMz, new org.joml.Vector3f());
                    if (Float.isFinite(e.x()) && Float.isFinite(e.y()) && Float.isFinite(e.z())) {
                        // Avec un shader pack Iris, ou sans MV capturée, on inverse la MV courante ;
                        // sinon la MV capturée avec la pose.
                        final org.joml.Matrix4f invSrc = !IrisCompat.isShaderPackActive() && capMv != null ? new org.joml.Matrix4f(capMv) : new org.joml.Matrix4f(RenderSystem.getModelViewMatrix());
                        final org.joml.Vector3f camRel = invSrc.invert().transformPosition(e, new org.joml.Vector3f());
                        final class_243 cp = camera.method_19326();
                        // Drift converti en monde puis ajouté.
                        final class_243 rbD = rbWorldDrift(camera);
                        this.field_3874 = this.field_3858 = cp.field_1352 + camRel.x() + rbD.field_1352;
                        this.field_3854 = this.field_3838 = cp.field_1351 + camRel.y() + rbD.field_1351;
                        this.field_3871 = this.field_3856 = cp.field_1350 + camRel.z() + rbD.field_1350;
                        super.method_3074(buffer, camera, partialTick);
                        return;
                    }
                    // Position non finie : la particule est retirée.
                    this.method_3085();
                    return;
                }
                // Pas de sprite : placement autour du pivot de la main tenue.
                final class_746 pl = class_310.method_1551().field_1724;
                if (pl != null) {
                    final class_1306 mainArm = pl.method_6068();
                    // The off hand uses the opposite arm of the main arm.
                    final class_1306 arm = this.useMainMatrix ? mainArm : (mainArm == class_1306.field_6183 ? class_1306.field_6182 : class_1306.field_6183);
                    final class_243 pivot = PunchyCompat.ourHeldPivot(arm);
                    if (pivot != null) {
                        final double sideSign = this.useMainMatrix ? 1.0 : -1.0;
                        // Amplitude proportionnelle à la profondeur du pivot (au moins 0.3).
                        final double pd = Math.max(0.3, pivot.method_1020(camPos).method_1026(look));
                        // With Ly in ±0.4, the factor is 0.24..0.44 times the pivot depth. At the
                        // minimum depth of 0.3, that gives 0.072..0.132 along the up axis.
                        final double along = (0.34 + this.punchyLy * 0.25) * pd;
                        // The base offset is ±0.08 depending on the hand, plus up to ±0.042 from
                        // Lx, both scaled by the pivot depth.
                        final double lateral = (sideSign * 0.08 + this.punchyLx * 0.14) * pd;
                        final double depth = this.punchyLz * 0.05 * pd;
                        final class_243 rbD4 = rbWorldDrift(camera);
                        final class_243 w = pivot
                                .method_1019(up.method_1021(along))
                                .method_1019(right.method_1021(lateral))
                                .method_1019(look.method_1021(depth))
                                .method_1019(rbD4);
                        this.field_3874 = this.field_3858 = w.field_1352;
                        this.field_3854 = this.field_3838 = w.field_1351;
                        this.field_3871 = this.field_3856 = w.field_1350;
                        super.method_3074(buffer, camera, partialTick);
                        return;
                    }
                }
                // Pas de pivot : repli ci-dessous.
            }
            // Repli : ancrage sur la matrice du slot, sinon offset caméra du spawn.
            final org.joml.Matrix4f m = this.useMainMatrix ? ParticleItemMatrix.mainHand : ParticleItemMatrix.offHand;
            final double offX, offY, offZ;
            if (m != null) {
                final org.joml.Vector3f c = m.transformPosition(0.5f, 0.5f, 0.5f, new org.joml.Vector3f());
                // Only the x and y of the item's diagonal are used, as a direction in the view
                // plane.
                final org.joml.Vector3f axis = m.transformDirection(new org.joml.Vector3f(1f, 1f, 0f));
                double ax = axis.x(), ay = axis.y(); final double al = Math.sqrt(ax * ax + ay * ay);
                // A diagonal seen almost end-on falls back to straight up, which avoids dividing
                // by about zero.
                if (al > 1.0e-4) { ax /= al; ay /= al; } else { ax = 0d; ay = 1d; }
                // The in-plane axis rotated by 90°.
                final double pxs = -ay, pys = ax;
                // Ranges from −0.17 to 0.27 along the item axis, for Ly in ±0.4.
                final double along = 0.05 + this.punchyLy * 0.55;
                final double perp = this.punchyLx * 0.08;
                offX = c.x() + ax * along + pxs * perp;
                offY = c.y() + ay * along + pys * perp;
                offZ = -c.z() + this.punchyLz * 0.06; // vers le joueur = -view.z
            } else {
                // Pas de matrice : offset caméra figé au spawn.
                offX = this.camOffX;
                offY = this.camOffY;
                offZ = this.camOffZ;
            }
            // Drift is added in camera space in both branches, before conversion to world
            // coordinates.
            final double dX = offX + this.rbDriftX, dY = offY + this.rbDriftY, dZ = offZ + this.rbDriftZ;
            final class_243 world = camPos.method_1019(right.method_1021(dX)).method_1019(up.method_1021(dY)).method_1019(look.method_1021(dZ));
            this.field_3874 = this.field_3858 = world.field_1352;
            this.field_3854 = this.field_3838 = world.field_1351;
            this.field_3871 = this.field_3856 = world.field_1350;
        }
        // World particles reach this line without any re-placement.
        super.method_3074(buffer, camera, partialTick);
    }

    /**
     * Each spawn consumes the static pending values, so they must be set just before the spawn
     * they target.
     */
    public static final class Provider implements class_707<class_2400> {
        private final class_4002 sprites;
        private final boolean hand;

        public Provider(final class_4002 sprites) { this(sprites, false); }

        /** hand=true : particule attachée à la caméra (mode main). */
        public Provider(final class_4002 sprites, final boolean hand) {
            this.sprites = sprites;
            this.hand = hand;
        }

        @Override
        public class_703 method_3090(final class_2400 type, final class_638 level, final double x, final double y,
                                   final double z, final double vx, final double vy, final double vz) {
            final GlowEnchantParticle p = new GlowEnchantParticle(level, x, y, z, vx, vy, vz, this.hand);
            // Sprite borrowé s'il y en a un, sinon sprites du provider.
            final List<class_1058> borrowed = pendingSprites;
            // Both pending values are read before being cleared.
            final int tint = pendingTint;
            // Cleared on every spawn, even when the list was empty, so no later spawn inherits
            // them.
            pendingSprites = null;
            pendingTint = -1;
            if (borrowed != null && !borrowed.isEmpty()) {
                p.borrowedFrames = borrowed;
                // Random start within the animation cycle. For example, with 4 frames the counter
                // starts in 0..7.
                p.borrowedFrame = level.field_9229.method_43048(borrowed.size() * BORROWED_FRAME_TICKS); // décalage aléatoire
                p.method_18141(borrowed.get(p.borrowedFrame / BORROWED_FRAME_TICKS));
                p.borrowedSprite = true;
                // All frames are taken to share the first frame's atlas. The tint uses the low 24
                // bits, and the default −1 gives 1, 1, 1, which leaves the sprite untinted.
                p.borrowedAtlas = borrowed.get(0).method_45852(); // atlas du sprite → IP du même atlas
                // Teinte RGB appliquée au sprite.
                p.method_3084(((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f);
            } else {
                p.method_18140(this.sprites);
            }
            return p;
        }
    }
}
