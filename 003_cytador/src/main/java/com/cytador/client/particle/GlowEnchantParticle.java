/*
 * Runs a client particle that either drifts and fades in the world or, when created for the hand,
 * is placed again next to the held item on every render call. Provider builds each particle. It
 * takes any sprite list left in pendingSprites, clears that field, and switches the particle to
 * the _IP render types. Hand particles also take a pending model-space point from BewlrSpawnMask
 * or HeldItemShapeSampler while they are constructed. Hand particles depend on static state set by
 * other code: renderHandPass gates the hand render types, handEpochMain/handEpochOff end particles
 * after an epoch change, and ParticleItemMatrix supplies per-hand matrices. method_3070 advances
 * age, motion and fade once per tick, while method_3074 tries several placement paths in a fixed
 * order before drawing.
 */
package com.cytador.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.client.OutlineConfig;
import com.cytador.client.compat.InventoryParticlesCompat;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;

import java.util.List;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1060;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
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

public final class GlowEnchantParticle extends class_4003 {

    /**
     * Read by the two hand render types. While it is false, their method_18130 returns null, so
     * HandParticleRenderer draws nothing for those queues.
     */
    public static volatile boolean renderHandPass = false;

    /**
     * Each particle copies these counters when it is built. Once the counter for its hand differs
     * from the copy, rbEpochStale makes the particle end on its next tick or render call.
     */
    public static volatile int handEpochMain = 0;
    public static volatile int handEpochOff = 0;

    /**
     * Number of consecutive render calls that a particle spawned from BewlrSpawnMask may spend far
     * from the mask before it ends.
     */
    private static final int RB_OFFMASK_MAX = 12;

    /**
     * Hand render type: it turns the depth test and depth writes off and uses additive
     * SRC_ALPHA/ONE blending, with class_1059.field_17898 bound as texture 0.
     */
    public static final class_3999 GLOW_ENCHANT_HAND = new class_3999() {
        @Override
        @Nullable
        public class_287 method_18130(class_289 tessellator, class_1060 textureManager) {
            if (!renderHandPass) {
                return null;
            }
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, class_1059.field_17898);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
            RenderSystem.setShader(class_757::method_34546);
            return tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1584);
        }

        public String toString() {
            return "GLOW_ENCHANT_HAND";
        }
    };

    /**
     * Same as GLOW_ENCHANT_HAND, but it binds InventoryParticlesCompat.ATLAS and uses the default
     * blend function instead of additive blending.
     */
    public static final class_3999 GLOW_ENCHANT_HAND_IP = new class_3999() {
        @Override
        @Nullable
        public class_287 method_18130(class_289 tessellator, class_1060 textureManager) {
            if (!renderHandPass) {
                return null;
            }
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, InventoryParticlesCompat.ATLAS);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(class_757::method_34546);
            return tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1584);
        }

        public String toString() {
            return "GLOW_ENCHANT_HAND_IP";
        }
    };

    /**
     * World render type for borrowed sprites. It writes depth, leaves the depth test as it finds
     * it, and does not check renderHandPass.
     */
    public static final class_3999 GLOW_ENCHANT_WORLD_IP = new class_3999() {
        @Override
        @Nullable
        public class_287 method_18130(class_289 tessellator, class_1060 textureManager) {
            RenderSystem.depthMask(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderTexture(0, InventoryParticlesCompat.ATLAS);
            RenderSystem.setShader(class_757::method_34546);
            return tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1584);
        }

        public String toString() {
            return "GLOW_ENCHANT_WORLD_IP";
        }
    };

    /**
     * Hands sprites to the next Provider.method_3090 call, which reads the field and clears it, so
     * one list applies to at most one particle.
     */
    @Nullable
    public static List<class_1058> pendingSprites = null;

    /**
     * Hand for the next hand particle: 1 means main hand, any other non-negative value means off
     * hand, and a negative value lets the constructor pick by the side of the view.
     */
    public static int pendingMainHand = -1;

    /**
     * Set only by Provider when pendingSprites supplied frames; it switches method_18122 to the
     * _IP types.
     */
    private boolean borrowedSprite;
    @Nullable
    private List<class_1058> borrowedFrames;
    /**
     * Counts ticks over the whole animation rather than frames; the frame shown is borrowedFrame /
     * BORROWED_FRAME_TICKS.
     */
    private int borrowedFrame;

    /**
     * Each borrowed frame stays for two ticks. With three frames, borrowedFrame cycles through
     * 0..5 and shows frames 0,0,1,1,2,2.
     */
    private static final int BORROWED_FRAME_TICKS = 2;

    /**
     * True for hand particles. These skip world motion in method_3070 and have their position
     * rebuilt on every render call.
     */
    private final boolean followCam;
    /**
     * Spawn offset from the camera along its right, up and look axes. It is the last-resort
     * placement when no hand matrix exists.
     */
    private double camOffX;
    private double camOffY;
    private double camOffZ;
    /**
     * Selects the main-hand (true) or off-hand matrices, poses and epoch counter.
     */
    private boolean useMainMatrix = true;
    private final float baseQuadSize;
    /**
     * Random offsets drawn once at spawn, within ±0.30, ±0.40 and ±0.10. The Punchy pivot path and
     * the matrix-centre fallback both reuse them.
     */
    private float punchyLx;
    private float punchyLy;
    private float punchyLz;

    /**
     * Model-space point on the held item that comes from a spawn sampler. The default z of 0.5
     * only stays when no sampler had a point.
     */
    private float spriteMx;
    private float spriteMy;
    private float spriteMz = 0.5f;
    private boolean hasSprite = false;
    /**
     * Set when the point came from BewlrSpawnMask; only such particles are checked against the
     * mask on each render call.
     */
    private boolean isBewlr = false;

    /**
     * Snapshots of the static counters taken at construction, so a later change to those counters
     * marks this particle stale.
     */
    private final int spawnEpochMain = handEpochMain;
    private final int spawnEpochOff = handEpochOff;

    /**
     * Compares only the counter for this particle's hand, so a change on the other hand leaves it
     * alive.
     */
    private boolean rbEpochStale() {
        return useMainMatrix ? spawnEpochMain != handEpochMain : spawnEpochOff != handEpochOff;
    }


    /**
     * Consecutive render calls in which the particle projected far from the mask; it resets to
     * zero as soon as the particle is near again.
     */
    private int rbOffMaskFrames = 0;

    /**
     * Vertical velocity is forced to zero whatever vy is passed. Hand particles get a base
     * lifetime of 22 instead of 40, each plus a random draw.
     */
    private GlowEnchantParticle(class_638 level, double x, double y, double z,
                                 double vx, double vy, double vz, boolean hand) {
        super(level, x, y, z, vx, vy, vz);
        this.field_3852 = vx;
        this.field_3869 = 0.0;
        this.field_3850 = vz;
        this.followCam = hand;
        this.field_3847 = hand
                ? 22 + level.field_9229.method_43048(14)
                : 40 + level.field_9229.method_43048(20);

        this.baseQuadSize = 0.02f + level.field_9229.method_43057() * 0.02f;
        this.field_17867 = baseQuadSize;
        this.field_3841 = 1.0f;
        this.field_3862 = false;
        this.field_3844 = 0.0f;

        // Hand particles convert their spawn point into the camera's right/up/look basis once,
        // here. The right axis is the camera's left vector negated.
        if (followCam) {
            class_310 mc = class_310.method_1551();
            class_4184 cam = mc.field_1773.method_19418();
            class_243 camPos = cam.method_19326();

            org.joml.Vector3f lookVec = cam.method_19335();
            org.joml.Vector3f leftVec = cam.method_35689();
            org.joml.Vector3f upVec = cam.method_19336();

            class_243 look = new class_243(lookVec.x(), lookVec.y(), lookVec.z());
            class_243 right = new class_243(-leftVec.x(), -leftVec.y(), -leftVec.z());
            class_243 up = new class_243(upVec.x(), upVec.y(), upVec.z());

            class_243 rel = new class_243(x - camPos.field_1352, y - camPos.field_1351, z - camPos.field_1350);
            camOffX = rel.method_1026(right);
            camOffY = rel.method_1026(up);
            camOffZ = rel.method_1026(look);

            // With no pending hand choice, a point right of the view centre (camOffX >= 0) counts
            // as the main hand.
            useMainMatrix = (pendingMainHand >= 0) ? (pendingMainHand == 1) : (camOffX >= 0);

            punchyLx = (level.field_9229.method_43057() - 0.5f) * 0.60f;
            punchyLy = (level.field_9229.method_43057() - 0.5f) * 0.80f;
            punchyLz = (level.field_9229.method_43057() - 0.5f) * 0.20f;

            // Output buffer preset to 0,0,0.5. HeldItemShapeSampler is tried only when
            // BewlrSpawnMask had nothing pending.
            float[] spool = new float[]{0f, 0f, 0.5f};
            if (BewlrSpawnMask.consumePending(spool)) {
                spriteMx = spool[0];
                spriteMy = spool[1];
                spriteMz = spool[2];
                hasSprite = true;
                isBewlr = true;
            } else if (HeldItemShapeSampler.consumePending(spool)) {
                spriteMx = spool[0];
                spriteMy = spool[1];
                spriteMz = spool[2];
                hasSprite = true;
            }
        }
    }

    /**
     * Clamps the scale to at least 0.05, so a zero or negative setting still draws. For example, a
     * base of 0.03 at scale 2 gives 0.06.
     */
    @Override
    public float method_18132(float partialTick) {
        float scale = Math.max(0.05f, OutlineConfig.particleScale);
        return this.baseQuadSize * scale;
    }

    /**
     * Hand particles return a fixed constant instead of the inherited value computed for their
     * position.
     */
    public int method_3068(float partialTick) {
        return followCam ? 0x00F000F0 : super.method_3068(partialTick);
    }

    /**
     * Borrowed sprites get the ATLAS-based types. Otherwise hand particles use the additive hand
     * type and world particles use class_3999.field_17829.
     */
    @Override
    public class_3999 method_18122() {
        if (borrowedSprite) return followCam ? GLOW_ENCHANT_HAND_IP : GLOW_ENCHANT_WORLD_IP;
        return followCam ? GLOW_ENCHANT_HAND : class_3999.field_17829;
    }

    @Override
    public void method_3070() {
        // A stale hand particle ends before any other work, including the frame advance.
        if (followCam && rbEpochStale()) { this.method_3085(); return; }
        // Single-frame lists skip animation. The counter wraps at the list size times 2 ticks.
        if (borrowedFrames != null && borrowedFrames.size() > 1) {
            borrowedFrame = (borrowedFrame + 1) % (borrowedFrames.size() * BORROWED_FRAME_TICKS);
            this.method_18141(borrowedFrames.get(borrowedFrame / BORROWED_FRAME_TICKS));
        }
        // Ends a hand particle as soon as ParticleItemMatrix reports this hand's matrices as not
        // fresh, before the age check.
        if (followCam && !ParticleItemMatrix.isFresh(useMainMatrix)) { this.method_3085(); return; }
        // Copies the current position fields into the fields that method_3074 overwrites alongside
        // them.
        this.field_3858 = this.field_3874;
        this.field_3838 = this.field_3854;
        this.field_3856 = this.field_3871;

        // Post-increment: with field_3847 at 40, the particle ends on the tick where the age read
        // before incrementing is 40.
        if (this.field_3866++ >= this.field_3847) {
            this.method_3085();
            return;
        }
        // World particles sink with a downward speed that grows by 0.0001 per tick up to 0.003,
        // while horizontal velocity shrinks by a factor of 0.78 each tick.
        if (!followCam) {
            this.field_3869 = Math.max(this.field_3869 - 0.0001, -0.003);
            this.field_3852 *= 0.78f;
            this.field_3850 *= 0.78f;
            this.field_3874 += this.field_3852;
            this.field_3854 += this.field_3869;
            this.field_3871 += this.field_3850;
        }
        // Alpha stays at 1 for 65% of the lifetime, then falls linearly to 0. With field_3847 at
        // 40, fading starts after 26, and at age 33 alpha is 1 - 7/14 = 0.5.
        float fadeStart = this.field_3847 * 0.65f;
        if (this.field_3866 > fadeStart) {
            this.field_3841 = Math.max(0.0f, 1.0f - (this.field_3866 - fadeStart) / (this.field_3847 - fadeStart));
        }
    }


    /**
     * Projects the camera-relative position through the current projection and model-view
     * matrices, then asks BewlrSpawnMask whether the resulting NDC point is far from the mask. A
     * non-finite or near-zero w counts as off-mask.
     */
    private boolean rbBewlrOffMask() {
        class_243 cp = class_310.method_1551().field_1773.method_19418().method_19326();
        org.joml.Matrix4f fullMv = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix())
                .mul(RenderSystem.getModelViewMatrix());
        org.joml.Vector4f clip = fullMv.transform(new org.joml.Vector4f(
                (float) (this.field_3874 - cp.field_1352),
                (float) (this.field_3854 - cp.field_1351),
                (float) (this.field_3871 - cp.field_1350), 1.0f));
        if (!Float.isFinite(clip.x()) || !Float.isFinite(clip.w())
                || Math.abs(clip.w()) < 1.0e-5f) return true;
        if (clip.w() < 0.0f) return true; // derrière la caméra
        float ndcX = clip.x() / clip.w();
        float ndcY = clip.y() / clip.w();
        return BewlrSpawnMask.isFarFromMask(ndcX, ndcY);
    }

    /**
     * Hand particles rebuild their position on every call and set the previous fields equal to it,
     * so partial-tick interpolation adds no lag. The paths are tried in order: item matrix with
     * the sampled point, Punchy pose, Punchy pivot, hand-matrix centre, and finally the spawn
     * offset.
     */
    @Override
    public void method_3074(class_4588 vc, class_4184 camera, float partialTicks) {
        if (followCam) {
            if (rbEpochStale()) { this.method_3085(); return; }
            // The mask check starts after age 0. The particle ends after RB_OFFMASK_MAX
            // consecutive off-mask calls, and any on-mask call resets the count.
            if (isBewlr && this.field_3866 > 0) {
                if (rbBewlrOffMask()) {
                    if (++rbOffMaskFrames >= RB_OFFMASK_MAX) { this.method_3085(); return; }
                } else {
                    rbOffMaskFrames = 0;
                }
            }
            class_243 camPos = camera.method_19326();

            org.joml.Vector3f lookVec = camera.method_19335();
            org.joml.Vector3f leftVec = camera.method_35689();
            org.joml.Vector3f upVec = camera.method_19336();

            class_243 look = new class_243(lookVec.x(), lookVec.y(), lookVec.z());
            class_243 right = new class_243(-leftVec.x(), -leftVec.y(), -leftVec.z());
            class_243 up = new class_243(upVec.x(), upVec.y(), upVec.z());

            // Maps the sampled point through the hand matrix, then through the inverse of the
            // current model-view matrix, to get an offset added to the camera position.
            if (hasSprite && !PunchyCompat.isActive()) {
                org.joml.Matrix4f handMatrix = useMainMatrix ? ParticleItemMatrix.mainHand : ParticleItemMatrix.offHand;
                if (handMatrix != null) {
                    org.joml.Vector3f spritePos = handMatrix.transformPosition(spriteMx, spriteMy, spriteMz, new org.joml.Vector3f());
                    org.joml.Matrix4f invMv = new org.joml.Matrix4f(RenderSystem.getModelViewMatrix()).invert();
                    org.joml.Vector3f camRel = invMv.transformPosition(spritePos.x(), spritePos.y(), spritePos.z(), new org.joml.Vector3f());
                    class_243 cp = camera.method_19326();
                    this.field_3874 = this.field_3858 = cp.field_1352 + camRel.x();
                    this.field_3854 = this.field_3838 = cp.field_1351 + camRel.y();
                    this.field_3871 = this.field_3856 = cp.field_1350 + camRel.z();
                    super.method_3074(vc, camera, partialTicks);
                    return;
                }
            }

            // The Punchy pose result is undone with the captured model-view matrix, or with the
            // current one when an Iris shader pack is active or nothing was captured.
            if (PunchyCompat.isActive()) {
                org.joml.Matrix4f pose = useMainMatrix ? ParticleItemMatrix.punchyMainPose : ParticleItemMatrix.punchyOffPose;
                org.joml.Matrix4f capMv = useMainMatrix ? ParticleItemMatrix.punchyMainMV : ParticleItemMatrix.punchyOffMV;
                if (hasSprite && pose != null) {
                    org.joml.Vector3f spritePos = pose.transformPosition(spriteMx, spriteMy, spriteMz, new org.joml.Vector3f());
                    // A non-finite result ends the particle instead of falling through to the
                    // other placements.
                    if (Float.isFinite(spritePos.x()) && Float.isFinite(spritePos.y()) && Float.isFinite(spritePos.z())) {
                        org.joml.Matrix4f invSrc = (IrisCompat.isShaderPackActive() || capMv == null)
                                ? new org.joml.Matrix4f(RenderSystem.getModelViewMatrix())
                                : new org.joml.Matrix4f(capMv);
                        org.joml.Vector3f camRel = invSrc.invert().transformPosition(spritePos, new org.joml.Vector3f());
                        class_243 cp = camera.method_19326();
                        this.field_3874 = this.field_3858 = cp.field_1352 + camRel.x();
                        this.field_3854 = this.field_3838 = cp.field_1351 + camRel.y();
                        this.field_3871 = this.field_3856 = cp.field_1350 + camRel.z();
                        super.method_3074(vc, camera, partialTicks);
                        return;
                    }
                    this.method_3085();
                    return;
                }

                // Without a sampled point, the particle sits near Punchy's pivot for the arm, and
                // the off hand uses the arm opposite the main one. Offsets scale with the forward
                // distance d (at least 0.3): at d = 0.5 the base height is 0.17 and the lateral
                // shift is 0.04 toward the hand's side.
                class_746 player = class_310.method_1551().field_1724;
                if (player != null) {
                    net.minecraft.class_1306 mainHand = player.method_6068();
                    net.minecraft.class_1306 arm = useMainMatrix ? mainHand
                            : (mainHand == net.minecraft.class_1306.field_6183 ? net.minecraft.class_1306.field_6182 : net.minecraft.class_1306.field_6183);
                    class_243 pivot = PunchyCompat.ourHeldPivot(arm);
                    if (pivot != null) {
                        double side = useMainMatrix ? 1.0 : -1.0;
                        double d = Math.max(0.3, pivot.method_1020(camPos).method_1026(look));
                        double height = 0.34 * d + punchyLy * 0.25 * d;
                        double handLateral = 0.08 * side * d + punchyLx * 0.14 * d;
                        double fwd = punchyLz * 0.05 * d;
                        class_243 world = pivot
                                .method_1019(up.method_1021(height))
                                .method_1019(right.method_1021(handLateral))
                                .method_1019(look.method_1021(fwd));
                        this.field_3874 = this.field_3858 = world.field_1352;
                        this.field_3854 = this.field_3838 = world.field_1351;
                        this.field_3871 = this.field_3856 = world.field_1350;
                        super.method_3074(vc, camera, partialTicks);
                        return;
                    }
                }
            }

            // Fallback: takes the item cube centre through the hand matrix and moves it 0.05 +
            // punchyLy·0.55 along the screen direction of the item's (1,1,0) axis and
            // punchyLx·0.08 across it. A degenerate axis falls back to straight up, and the
            // centre's z is negated to give the forward distance.
            org.joml.Matrix4f matrix = useMainMatrix ? ParticleItemMatrix.mainHand : ParticleItemMatrix.offHand;
            double offX, offY, offZ;
            if (matrix != null) {
                org.joml.Vector3f center = matrix.transformPosition(0.5f, 0.5f, 0.5f, new org.joml.Vector3f());
                org.joml.Vector3f axis = matrix.transformDirection(new org.joml.Vector3f(1.0f, 1.0f, 0.0f));
                double ax = axis.x(), ay = axis.y();
                double al = Math.sqrt(ax * ax + ay * ay);
                if (al > 1.0e-4) { ax /= al; ay /= al; } else { ax = 0.0; ay = 1.0; }
                double pxs = -ay, pys = ax;
                double along = punchyLy * 0.55 + 0.05;
                double perp = punchyLx * 0.08;
                offX = center.x() + ax * along + pxs * perp;
                offY = center.y() + ay * along + pys * perp;
                offZ = (-center.z()) + punchyLz * 0.06;
            } else {
                // With no hand matrix, the spawn-time camera-space offset is reused.
                offX = camOffX; offY = camOffY; offZ = camOffZ;
            }
            class_243 world = camPos
                    .method_1019(right.method_1021(offX))
                    .method_1019(up.method_1021(offY))
                    .method_1019(look.method_1021(offZ));
            this.field_3874 = this.field_3858 = world.field_1352;
            this.field_3854 = this.field_3838 = world.field_1351;
            this.field_3871 = this.field_3856 = world.field_1350;
        }

        super.method_3074(vc, camera, partialTicks);
    }

    /**
     * The hand flag sets followCam for every particle this provider creates; the one-argument
     * constructor creates world particles.
     */
    public static final class Provider implements class_707<class_2400> {
        private final class_4002 sprites;
        private final boolean hand;

        public Provider(class_4002 sprites) {
            this(sprites, false);
        }

        public Provider(class_4002 sprites, boolean hand) {
            this.sprites = sprites;
            this.hand = hand;
        }

        @Override
        public class_703 method_3090(class_2400 type, class_638 level,
                                     double x, double y, double z,
                                     double vx, double vy, double vz) {
            GlowEnchantParticle p = new GlowEnchantParticle(level, x, y, z, vx, vy, vz, hand);
            // The field is cleared even when the list is empty, so no list carries over to a later
            // particle.
            List<class_1058> borrowed = pendingSprites;
            pendingSprites = null;
            if (borrowed != null && !borrowed.isEmpty()) {
                p.borrowedFrames = borrowed;
                // Starts each particle at a random tick in the cycle, so particles sharing a list
                // animate out of phase.
                p.borrowedFrame = level.field_9229.method_43048(borrowed.size() * BORROWED_FRAME_TICKS);
                p.method_18141(borrowed.get(p.borrowedFrame / BORROWED_FRAME_TICKS));
                p.borrowedSprite = true;
                p.method_3084(1f, 1f, 1f);
            } else {
                // Without a borrowed list, the provider's own class_4002 set goes to method_18140.
                p.method_18140(this.sprites);
            }
            return p;
        }
    }
}
