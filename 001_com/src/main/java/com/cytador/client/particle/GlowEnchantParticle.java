/*
 * Draws small glowing particles that either drift in the world or stay pinned to an item held in
 * first person. World particles move with damped horizontal speed and a slow, capped fall. Hand
 * particles (followCam) work out their world position again on every frame, then let
 * TextureSheetParticle draw the quad. That position comes from a sampled item point, a Punchy pose
 * or pivot, the item matrix centre, or the offset stored at spawn. Static fields carry spawn data
 * into the constructor and Provider, which read them and, for pendingSprites and the two pending
 * samplers, consume them. Hand particles die once their hand's epoch changes or its matrix is no
 * longer fresh.
 */
package com.cytador.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.cytador.client.OutlineConfig;
import com.cytador.client.compat.InventoryParticlesCompat;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class GlowEnchantParticle extends TextureSheetParticle {
    /**
     * Gates both hand render types: while false their begin returns null, so their queues produce
     * no vertices.
     */
    public static volatile boolean renderHandPass = false;

    /**
     * Copied into spawnEpochMain/Off at construction; any change to the counter for the particle's
     * hand makes rbEpochStale true, and tick or render then removes it.
     */
    public static volatile int handEpochMain = 0;
    public static volatile int handEpochOff = 0;

    /**
     * A BEWLR-sampled particle is removed after this many consecutive off-mask frames; one on-mask
     * frame resets the count.
     */
    private static final int RB_OFFMASK_MAX = 12;

    /**
     * Depth test and depth writes are off and blending is additive (SRC_ALPHA, ONE), so the glow
     * draws over the hand model whatever its depth.
     */
    public static final ParticleRenderType GLOW_ENCHANT_HAND = new ParticleRenderType() {
        @Nullable
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            if (!renderHandPass) return null;
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.setShader(GameRenderer::getParticleShader);
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return "GLOW_ENCHANT_HAND";
        }
    };

    /**
     * Hand type for borrowed sprites: it binds the InventoryParticlesCompat atlas instead of the
     * particle atlas and uses standard alpha blending.
     */
    public static final ParticleRenderType GLOW_ENCHANT_HAND_IP = new ParticleRenderType() {
        @Nullable
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            if (!renderHandPass) return null;
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, InventoryParticlesCompat.ATLAS);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::getParticleShader);
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return "GLOW_ENCHANT_HAND_IP";
        }
    };

    /**
     * World type for borrowed sprites, with depth writes on and no renderHandPass gate.
     */
    public static final ParticleRenderType GLOW_ENCHANT_WORLD_IP = new ParticleRenderType() {
        @Nullable
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            RenderSystem.depthMask(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderTexture(0, InventoryParticlesCompat.ATLAS);
            RenderSystem.setShader(GameRenderer::getParticleShader);
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return "GLOW_ENCHANT_WORLD_IP";
        }
    };

    /**
     * One-shot handoff: Provider reads this and sets it to null on every createParticle, so a list
     * applies only to the next particle created.
     */
    @Nullable
    public static List<TextureAtlasSprite> pendingSprites = null;

    /**
     * 1 selects the main-hand matrix and any other non-negative value the off hand. A negative
     * value falls back to which side of the camera the spawn point is on. It is not reset here.
     */
    public static int pendingMainHand = -1;

    private boolean borrowedSprite;

    @Nullable
    private List<TextureAtlasSprite> borrowedFrames;
    private int borrowedFrame;
    /**
     * Each borrowed frame shows for two ticks; with 3 frames the counter cycles 0..5 and the frame
     * index is counter / 2.
     */
    private static final int BORROWED_FRAME_TICKS = 2;

    private final boolean followCam;
    /**
     * Spawn position as distances along the camera's right, up and look axes; it is used as the
     * last fallback in render.
     */
    private double camOffX;
    private double camOffY;
    private double camOffZ;
    private boolean useMainMatrix = true;

    private final float baseQuadSize;

    /**
     * Random jitter within ±0.30, ±0.40 and ±0.10, scattering hand particles around the pivot or
     * item.
     */
    private float punchyLx;
    private float punchyLy;
    private float punchyLz;

    /**
     * Item-local sample point, used only when hasSprite is set.
     */
    private float spriteMx;
    private float spriteMy;
    private float spriteMz = 0.5f;
    private boolean hasSprite = false;
    private boolean isBewlr = false;

    /**
     * Initializers run before the constructor body, so these hold the epochs as they were at
     * creation.
     */
    private final int spawnEpochMain = handEpochMain;
    private final int spawnEpochOff = handEpochOff;

    // True once the hand this particle belongs to has moved on to a newer epoch than at spawn.
    private boolean rbEpochStale() {
        return useMainMatrix ? (spawnEpochMain != handEpochMain)
                : (spawnEpochOff != handEpochOff);
    }

    private int rbOffMaskFrames = 0;

    private GlowEnchantParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, boolean hand) {
        super(level, x, y, z, dx, dy, dz);
        this.xd = dx;
        // Vertical spawn speed is ignored; tick builds the fall from zero.
        this.yd = 0.0D;
        this.zd = dz;
        this.followCam = hand;
        // Hand particles live 22–35 ticks, world particles 40–59.
        this.lifetime = followCam ? (22 + level.random.nextInt(14)) : (40 + level.random.nextInt(20));
        this.baseQuadSize = 0.02F + level.random.nextFloat() * 0.02F;
        this.quadSize = baseQuadSize;
        this.alpha = 1.0F;
        this.hasPhysics = false;
        this.gravity = 0.0F;
        if (followCam) {
            Camera c = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vec3 eye = c.getPosition();
            org.joml.Vector3f lv = c.getLookVector();
            org.joml.Vector3f rv = c.getLeftVector();
            org.joml.Vector3f uv = c.getUpVector();
            Vec3 look = new Vec3(lv.x(), lv.y(), lv.z());
            // The camera exposes a left vector, so it is negated to get right.
            Vec3 right = new Vec3(-rv.x(), -rv.y(), -rv.z());
            Vec3 up = new Vec3(uv.x(), uv.y(), uv.z());
            Vec3 rel = new Vec3(x - eye.x, y - eye.y, z - eye.z);
            // Dot products with the orthonormal camera axes give camera-space coordinates; a point
            // 1 block to the right of the eye gives camOffX 1.
            camOffX = rel.dot(right);
            camOffY = rel.dot(up);
            camOffZ = rel.dot(look);
            // With pendingMainHand -1 and camOffX 0.2, the point lies right of centre and the
            // main-hand matrix is chosen.
            useMainMatrix = (pendingMainHand >= 0) ? (pendingMainHand == 1) : (camOffX >= 0);
            punchyLx = (level.random.nextFloat() - 0.5f) * 0.60f;
            punchyLy = (level.random.nextFloat() - 0.5f) * 0.80f;
            punchyLz = (level.random.nextFloat() - 0.5f) * 0.20f;

            float[] sp = new float[]{0f, 0f, 0.5f};
            // BewlrSpawnMask is asked first; HeldItemShapeSampler is consulted only if it had
            // nothing pending, and only the first case sets isBewlr.
            if (BewlrSpawnMask.consumePending(sp)) {
                spriteMx = sp[0];
                spriteMy = sp[1];
                spriteMz = sp[2];
                hasSprite = true;
                isBewlr = true;
            } else if (HeldItemShapeSampler.consumePending(sp)) {
                spriteMx = sp[0];
                spriteMy = sp[1];
                spriteMz = sp[2];
                hasSprite = true;
            }
        }
    }

    @Override
    public float getQuadSize(float partialTicks) {
        // The configured scale is floored at 0.05, so zero or negative values still leave a
        // visible quad; base 0.03 at scale 0 gives 0.0015.
        return this.baseQuadSize * Math.max(0.05f, OutlineConfig.particleScale);
    }

    @Override
    public int getLightColor(float partialTicks) {
        // Hand particles use full brightness so their moving world position never darkens them.
        return followCam ? 0xF000F0 : super.getLightColor(partialTicks);
    }

    @Override
    public ParticleRenderType getRenderType() {
        if (borrowedSprite) {
            return followCam ? GLOW_ENCHANT_HAND_IP : GLOW_ENCHANT_WORLD_IP;
        }
        return followCam ? GLOW_ENCHANT_HAND : ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    public void tick() {
        // Epoch is checked before the frame advances, so a stale particle does no further work.
        if (followCam && rbEpochStale()) {
            this.remove();
            return;
        }

        if (borrowedFrames != null && borrowedFrames.size() > 1) {
            // With 3 frames, counter 5 wraps to (5+1) % 6 = 0, showing frame 0 again.
            borrowedFrame = (borrowedFrame + 1) % (borrowedFrames.size() * BORROWED_FRAME_TICKS);
            this.setSprite(borrowedFrames.get(borrowedFrame / BORROWED_FRAME_TICKS));
        }
        if (followCam && !ParticleItemMatrix.isFresh(useMainMatrix)) {
            this.remove();
            return;
        }

        this.xo = x;
        this.yo = y;
        this.zo = z;
        // Compares the age before incrementing, so removal happens on the call where age reaches
        // lifetime.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        if (!followCam) {
            // Fall speed grows by 0.0001 per tick up to 0.003, and horizontal speed keeps 78% each
            // tick.
            this.yd = Math.max(this.yd - 0.0001D, -0.003D);
            this.xd *= 0.78f;
            this.zd *= 0.78f;
            this.x += this.xd;
            this.y += this.yd;
            this.z += this.zd;
        }

        // With lifetime 40, fading starts after age 26; at age 33 alpha is 1 - 7/14 = 0.5.
        float fadeStart = this.lifetime * 0.65F;
        if (this.age > fadeStart) {
            this.alpha = Math.max(0.0F, 1.0F - (this.age - fadeStart) / (float) (this.lifetime - fadeStart));
        }
    }

    /**
     * Projects the camera-relative position through projection × modelview. Non-finite, near-zero
     * or negative w (behind the camera) counts as off-mask; otherwise the normalized x, y are
     * tested against BewlrSpawnMask.
     */
    private boolean rbBewlrOffMask() {
        net.minecraft.world.phys.Vec3 cp = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        org.joml.Matrix4f mv = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
        org.joml.Vector4f clip = mv.transform(new org.joml.Vector4f(
                (float) (x - cp.x), (float) (y - cp.y), (float) (z - cp.z), 1.0f));
        if (!Float.isFinite(clip.x()) || !Float.isFinite(clip.w()) || Math.abs(clip.w()) < 1.0e-5f) return true;
        if (clip.w() < 0.0f) return true;
        return BewlrSpawnMask.isFarFromMask(clip.x() / clip.w(), clip.y() / clip.w());
    }

    @Override
    public void render(VertexConsumer buf, Camera camera, float pt) {
        if (followCam) {
            if (rbEpochStale()) {
                this.remove();
                return;
            }
            // Age 0 is skipped, so the first frame after spawn is never counted off-mask.
            if (isBewlr && age > 0) {
                if (rbBewlrOffMask()) {
                    if (++rbOffMaskFrames >= RB_OFFMASK_MAX) {
                        this.remove();
                        return;
                    }
                } else {
                    rbOffMaskFrames = 0;
                }
            }
            Vec3 eye = camera.getPosition();
            org.joml.Vector3f lv = camera.getLookVector();
            org.joml.Vector3f rv = camera.getLeftVector();
            org.joml.Vector3f uv = camera.getUpVector();
            Vec3 look = new Vec3(lv.x(), lv.y(), lv.z());
            Vec3 right = new Vec3(-rv.x(), -rv.y(), -rv.z());
            Vec3 up = new Vec3(uv.x(), uv.y(), uv.z());
            // The item matrix maps the sample point into view space, and the inverse current
            // modelview brings it back to camera-relative coordinates, which are added to the
            // camera position.
            if (hasSprite && !PunchyCompat.isActive()) {
                org.joml.Matrix4f M = useMainMatrix ? ParticleItemMatrix.mainHand : ParticleItemMatrix.offHand;
                if (M != null) {
                    org.joml.Vector3f view = M.transformPosition(spriteMx, spriteMy, spriteMz, new org.joml.Vector3f());
                    org.joml.Matrix4f inv = new org.joml.Matrix4f(RenderSystem.getModelViewMatrix()).invert();
                    org.joml.Vector3f local = inv.transformPosition(view.x(), view.y(), view.z(), new org.joml.Vector3f());
                    net.minecraft.world.phys.Vec3 cp = camera.getPosition();
                    // Setting xo equal to x removes interpolation in super.render, so the quad
                    // sits exactly at this frame's point.
                    x = xo = cp.x + local.x();
                    y = yo = cp.y + local.y();
                    z = zo = cp.z + local.z();
                    super.render(buf, camera, pt);
                    return;
                }
            }
            if (PunchyCompat.isActive()) {
                org.joml.Matrix4f pose = useMainMatrix ? ParticleItemMatrix.punchyMainPose : ParticleItemMatrix.punchyOffPose;
                org.joml.Matrix4f capMv = useMainMatrix ? ParticleItemMatrix.punchyMainMV : ParticleItemMatrix.punchyOffMV;
                if (hasSprite && pose != null) {
                    org.joml.Vector3f view = pose.transformPosition(spriteMx, spriteMy, spriteMz, new org.joml.Vector3f());
                    if (Float.isFinite(view.x()) && Float.isFinite(view.y()) && Float.isFinite(view.z())) {
                        // With an Iris shader pack active or no captured modelview, the current
                        // modelview is inverted instead.
                        org.joml.Matrix4f base = (IrisCompat.isShaderPackActive() || capMv == null)
                                ? new org.joml.Matrix4f(RenderSystem.getModelViewMatrix()) : new org.joml.Matrix4f(capMv);
                        org.joml.Vector3f local = base.invert().transformPosition(view, new org.joml.Vector3f());
                        net.minecraft.world.phys.Vec3 cp = camera.getPosition();
                        x = xo = cp.x + local.x();
                        y = yo = cp.y + local.y();
                        z = zo = cp.z + local.z();
                        super.render(buf, camera, pt);
                        return;
                    }
                    // A pose that maps the sample to non-finite values removes the particle
                    // instead of trying later fallbacks.
                    this.remove();
                    return;
                }
                LocalPlayer p = Minecraft.getInstance().player;
                if (p != null) {
                    HumanoidArm mainArm = p.getMainArm();
                    // The off hand is always the arm opposite the player's main arm.
                    HumanoidArm arm = useMainMatrix ? mainArm
                            : (mainArm == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
                    net.minecraft.world.phys.Vec3 pivot = PunchyCompat.ourHeldPivot(arm);
                    if (pivot != null) {
                        double side = useMainMatrix ? 1.0 : -1.0;
                        // Offsets scale with depth along look, floored at 0.3; at d 0.5 with
                        // punchyLy 0, the particle sits 0.17 above the pivot.
                        double d = Math.max(0.3, pivot.subtract(eye).dot(look));
                        double vy = 0.34 + punchyLy * 0.25;
                        double vx = side * 0.08 + punchyLx * 0.14;
                        double vz = punchyLz * 0.05;
                        net.minecraft.world.phys.Vec3 w = pivot
                                .add(up.scale(vy * d)).add(right.scale(vx * d)).add(look.scale(vz * d));
                        x = xo = w.x;
                        y = yo = w.y;
                        z = zo = w.z;
                        super.render(buf, camera, pt);
                        return;
                    }
                }
            }
            org.joml.Matrix4f M = useMainMatrix ? ParticleItemMatrix.mainHand : ParticleItemMatrix.offHand;
            double lxCam, lyCam, lzCam;
            if (M != null) {
                org.joml.Vector3f center = M.transformPosition(0.5f, 0.5f, 0.5f, new org.joml.Vector3f());
                // The item's (1,1,0) diagonal in view space, normalized in x, y, sets the along
                // direction; if it is nearly zero, straight up is used.
                org.joml.Vector3f tip = M.transformDirection(new org.joml.Vector3f(1f, 1f, 0f));
                double ax = tip.x(), ay = tip.y();
                double ml = Math.sqrt(ax * ax + ay * ay);
                if (ml > 1.0e-4) {
                    ax /= ml;
                    ay /= ml;
                } else {
                    ax = 0;
                    ay = 1;
                }
                // (-ay, ax) is the in-plane perpendicular used for the across offset.
                double px = -ay, py = ax;
                double along = 0.05 + punchyLy * 0.55;
                double across = punchyLx * 0.08;
                double xc = center.x() + ax * along + px * across;
                double yc = center.y() + ay * along + py * across;
                // View-space z points away from the look direction, so it is negated to become
                // distance along look.
                double zc = -center.z() + punchyLz * 0.06;
                lxCam = xc;
                lyCam = yc;
                lzCam = zc;
            } else {
                lxCam = camOffX;
                lyCam = camOffY;
                lzCam = camOffZ;
            }
            // Turns camera-axis coordinates back into a world position starting from the eye.
            Vec3 w = eye.add(right.scale(lxCam)).add(up.scale(lyCam)).add(look.scale(lzCam));
            x = xo = w.x;
            y = yo = w.y;
            z = zo = w.z;
        }
        super.render(buf, camera, pt);
    }

    /**
     * The single-argument constructor makes world particles; hand particles need hand set to true.
     */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final boolean hand;

        public Provider(SpriteSet sprites) {
            this(sprites, false);
        }

        public Provider(SpriteSet sprites, boolean hand) {
            this.sprites = sprites;
            this.hand = hand;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double dx, double dy, double dz) {
            GlowEnchantParticle p = new GlowEnchantParticle(level, x, y, z, dx, dy, dz, hand);
            List<TextureAtlasSprite> frames = pendingSprites; pendingSprites = null;
            if (frames != null && !frames.isEmpty()) {
                p.borrowedFrames = frames;
                // A random start phase keeps particles that share a frame list from animating in
                // lockstep.
                p.borrowedFrame = level.random.nextInt(frames.size() * BORROWED_FRAME_TICKS);
                p.setSprite(frames.get(p.borrowedFrame / BORROWED_FRAME_TICKS));
                p.borrowedSprite = true;
                // White tint leaves the borrowed sprite's colours unchanged.
                p.setColor(1.0F, 1.0F, 1.0F);
            } else {
                p.pickSprite(this.sprites);
            }
            return p;
        }
    }
}
