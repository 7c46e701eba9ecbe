package com.cytador.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import javax.annotation.Nullable;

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
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Particule dédiée à la lueur des enchants.
 *
 * Deux types de rendu :
 *  - particules monde : PARTICLE_SHEET_TRANSLUCENT, avec une légère dérive amortie.
 *  - particules main (GLOW_ENCHANT_HAND) : repositionnées chaque frame sur l'objet tenu,
 *    dessinées sans depth test avec un blend SRC_ALPHA / ONE, uniquement pendant la passe main.
 *
 *  handEpoch : toute particule main dont l'epoch de création diffère est supprimée.
 */
public final class GlowEnchantParticle extends TextureSheetParticle {

    /** Vrai pendant la passe de rendu des mains ; sinon begin() retourne null et les
     *  particules main ne sont pas dessinées. */
    public static volatile boolean renderHandPass = false;
    /**
     * Bumping this retires every live hand particle. Each one captures it at construction and
     * removes itself in tick() or render() once the value differs.
     */
    public static volatile int handEpoch = 0;

    public static final ParticleRenderType GLOW_ENCHANT_HAND = new ParticleRenderType() {
        @Nullable
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            // Only drawn during the hand pass — suppressed everywhere else.
            if (!renderHandPass) return null;
            // Depth test is off and depth writes are off, so the glow draws over the held item and
            // never hides anything drawn after it.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            RenderSystem.enableBlend();
            // Additive blend: each quad only brightens what is under it, scaled by its alpha, so
            // the fade in tick() dims the glow toward nothing.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.setShader(GameRenderer::getParticleShader);
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return "GLOW_ENCHANT_HAND";
        }
    };

    private final boolean followCam;
    private double camOffX, camOffY, camOffZ;
    private boolean useMainMatrix = true;
    private final float baseQuadSize;

    // Fallback jitter used when no sprite mask point is available.
    private float punchyLx, punchyLy, punchyLz;

    // Spawn point in item-local space (set when a sprite mask point is available).
    private float spriteMx, spriteMy, spriteMz = 0.5f;
    private boolean hasSprite = false;

    // True for points taken from BewlrSpawnMask; those are culled once off the on-screen mask.
    private boolean isBewlr = false;

    // Epoch capturé à la création — auto-suppression dès que ça ne matche plus.
    private final int spawnEpoch;

    // Consecutive render frames a BEWLR particle has been off the on-screen mask.
    private int rbOffMaskFrames = 0;
    private static final int RB_OFFMASK_MAX = 12;

    private GlowEnchantParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz, boolean hand) {
        super(level, x, y, z, vx, vy, vz);
        this.xd = vx;
        // The vertical velocity argument is ignored. World particles start level and sink through
        // tick().
        this.yd = 0;
        this.zd = vz;
        this.followCam = hand;
        // Hand particles live 22 to 35 ticks, world particles 40 to 59.
        this.lifetime = followCam ? 22 + level.random.nextInt(14) : 40 + level.random.nextInt(20);
        // getQuadSize() scales by OutlineConfig.particleScale at render time.
        this.baseQuadSize = 0.02F + level.random.nextFloat() * 0.02F;
        this.quadSize = baseQuadSize;
        this.alpha = 1f;
        this.hasPhysics = false;
        this.gravity = 0f;
        this.spawnEpoch = handEpoch;

        if (followCam) {
            Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vec3 camPos = cam.getPosition();
            Vector3f l = cam.getLookVector(), lf = cam.getLeftVector(), u = cam.getUpVector();
            Vec3 look  = new Vec3( l.x(),  l.y(),  l.z());
            // The camera exposes a left vector. Negated, it becomes the right axis, so positive
            // offsets point right.
            Vec3 right = new Vec3(-lf.x(), -lf.y(), -lf.z());
            Vec3 up    = new Vec3( u.x(),  u.y(),  u.z());

            // Spawn position expressed in camera axes (right/up/look); fallback when no
            // item matrix is captured for this hand.
            Vec3 rel = new Vec3(x - camPos.x, y - camPos.y, z - camPos.z);
            // The camera axes are orthonormal, so these dot products are the spawn offset in
            // camera space. The fallback placement in render() rebuilds the position from them.
            camOffX = rel.dot(right);
            camOffY = rel.dot(up);
            camOffZ = rel.dot(look);
            // Side of the camera matching the main arm = main hand matrix, other side = off hand.
            LocalPlayer pl = Minecraft.getInstance().player;
            // Without a player, the right arm is treated as main.
            boolean rightIsMain = pl == null || pl.getMainArm() == HumanoidArm.RIGHT;
            // A spawn on the main-arm side of the view means main hand. For example, a left-handed
            // player with camOffX 0.3 gets the off-hand matrix.
            useMainMatrix = (camOffX >= 0) == rightIsMain;

            this.punchyLx = (level.random.nextFloat() - 0.5f) * 0.6f;   // ±0.30
            this.punchyLy = (level.random.nextFloat() - 0.5f) * 0.8f;   // ±0.40
            this.punchyLz = (level.random.nextFloat() - 0.5f) * 0.2f;   // ±0.10

            // Preferred spawn point, in priority order:
            //  1. BewlrSpawnMask
            //  2. HeldItemShapeSampler (only fills x/y; z keeps 0.5)
            float[] sc = {0f, 0f, 0.5f};
            // The mask point wins. When it is taken, the shape sampler's pending point, if any, is
            // left unconsumed.
            if (BewlrSpawnMask.consumePending(sc)) {
                this.spriteMx = sc[0]; this.spriteMy = sc[1]; this.spriteMz = sc[2];
                this.hasSprite = true; this.isBewlr = true;
            } else if (HeldItemShapeSampler.consumePending(sc)) {
                this.spriteMx = sc[0]; this.spriteMy = sc[1]; this.spriteMz = sc[2];
                this.hasSprite = true;
            }
        }
    }

    @Override
    public float getQuadSize(float partialTick) {
        // Clamped so a zero or negative config never collapses the quad. A particleScale of 0
        // gives 5% of the base size.
        return baseQuadSize * Math.max(0.05f, OutlineConfig.particleScale);
    }

    @Override
    public int getLightColor(float partialTick) {
        // Full brightness for hand particles.
        return followCam ? 15728880 /* 240<<16 | 240 */ : super.getLightColor(partialTick);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return followCam ? GLOW_ENCHANT_HAND : ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    public void tick() {
        // Hand-particle : tuer dès que l'epoch a changé depuis la création.
        if (followCam && spawnEpoch != handEpoch) {
            remove();
            return;
        }
        // The previous position is saved before moving so super.render() can interpolate. Hand
        // particles overwrite both in render().
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Compared before the increment: a particle with lifetime 30 is removed on the tick where
        // age was already 30.
        if (age++ >= lifetime) {
            remove();
            return;
        }
        if (!followCam) {
            // Particules monde : légère descente bornée, vitesse horizontale amortie.
            yd = Math.max(yd - 0.0001, -0.003);
            // Horizontal speed keeps 78% per tick, about 8% of the start after 10 ticks.
            xd *= 0.78f;
            zd *= 0.78f;
            x += xd;
            y += yd;
            z += zd;
        }

        // Fade-out sur les derniers 35% de la vie.
        float fadeStart = lifetime * 0.65f;
        // A lifetime of at least 22 keeps the denominator positive. For lifetime 40, fading starts
        // after age 26, and age 33 gives alpha 0.5.
        if (age > fadeStart) {
            alpha = Math.max(0f, 1f - (age - fadeStart) / (lifetime - fadeStart));
        }
    }

    // True when the particle projects behind the eye, to a non-finite/degenerate clip position,
    // or far from the on-screen BEWLR mask.
    private boolean rbBewlrOffMask() {
        Vec3 cp = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Projects the camera-relative position to clip space. A negative w means behind the eye.
        Vector4f clip = new Matrix4f(RenderSystem.getProjectionMatrix())
                .mul(RenderSystem.getModelViewMatrix())
                .transform(new Vector4f((float) (this.x - cp.x), (float) (this.y - cp.y), (float) (this.z - cp.z), 1f));
        // Guards the perspective divide against NaN, infinity and near-zero w.
        if (!Float.isFinite(clip.x()) || !Float.isFinite(clip.w()) || Math.abs(clip.w()) < 1e-5f) return true;
        if (clip.w() < 0) return true;                                  // behind the eye
        return BewlrSpawnMask.isFarFromMask(clip.x() / clip.w(), clip.y() / clip.w());
    }

    @Override
    public void render(VertexConsumer buffer, Camera cam, float partialTick) {
        if (followCam) {
            if (spawnEpoch != handEpoch) {
                remove();
                return;
            }
            // Drop a BEWLR particle once it has stayed off the mask for RB_OFFMASK_MAX frames.
            if (isBewlr && age > 0) {
                if (rbBewlrOffMask()) {
                    if (++rbOffMaskFrames >= RB_OFFMASK_MAX) {
                        remove();
                        return;
                    }
                } else {
                    rbOffMaskFrames = 0;
                }
            }
            Vec3 camPos = cam.getPosition();
            Vector3f l = cam.getLookVector(), lf = cam.getLeftVector(), u = cam.getUpVector();
            Vec3 look  = new Vec3( l.x(),  l.y(),  l.z());
            Vec3 right = new Vec3(-lf.x(), -lf.y(), -lf.z());
            Vec3 up    = new Vec3( u.x(),  u.y(),  u.z());

            // While Punchy is active, its captured pose is used instead of the plain item matrix.
            if (hasSprite && !PunchyCompat.isActive()) {
                Matrix4f mm = useMainMatrix ? ParticleItemMatrix.mainHand : ParticleItemMatrix.offHand;
                if (mm != null) {
                    // Local mask point → item matrix → camera-relative → world.
                    Vector3f e = mm.transformPosition(spriteMx, spriteMy, spriteMz, new Vector3f());
                    // The item matrix yields view-space coordinates. The inverse modelview turns
                    // them back into an offset from the camera.
                    Matrix4f invMv = new Matrix4f(RenderSystem.getModelViewMatrix()).invert();
                    Vector3f camRel = invMv.transformPosition(e.x(), e.y(), e.z(), new Vector3f());
                    Vec3 cp = cam.getPosition();
                    // Writing xo together with x makes the partial-tick interpolation land exactly
                    // on this position.
                    this.x = this.xo = cp.x + camRel.x();
                    this.y = this.yo = cp.y + camRel.y();
                    this.z = this.zo = cp.z + camRel.z();
                    super.render(buffer, cam, partialTick);
                    return;
                }
            }
            if (PunchyCompat.isActive()) {
                Matrix4f pose = useMainMatrix ? ParticleItemMatrix.punchyMainPose
                        : ParticleItemMatrix.punchyOffPose;
                Matrix4f capMv = useMainMatrix ? ParticleItemMatrix.punchyMainMV
                        : ParticleItemMatrix.punchyOffMV;
                if (hasSprite && pose != null) {
                    Vector3f e = pose.transformPosition(spriteMx, spriteMy, spriteMz, new Vector3f());
                    if (Float.isFinite(e.x()) && Float.isFinite(e.y()) && Float.isFinite(e.z())) {
                        // Captured modelview when available and no shader pack is active,
                        // otherwise the current one.
                        Matrix4f invSrc = !IrisCompat.isShaderPackActive() && capMv != null
                                ? new Matrix4f(capMv)
                                : new Matrix4f(RenderSystem.getModelViewMatrix());
                        // The copy is inverted, so the captured matrix stays intact.
                        Vector3f camRel = invSrc.invert().transformPosition(e, new Vector3f());
                        Vec3 cp = cam.getPosition();
                        this.x = this.xo = cp.x + camRel.x();
                        this.y = this.yo = cp.y + camRel.y();
                        this.z = this.zo = cp.z + camRel.z();
                        super.render(buffer, cam, partialTick);
                        return;
                    }
                    // Reached only when the transformed point is not finite.
                    remove(); // singular pose → bad position → drop the particle
                    return;
                }
                // No sprite point / no pose: place around Punchy's held-item pivot.
                LocalPlayer pl = Minecraft.getInstance().player;
                if (pl != null) {
                    HumanoidArm main = pl.getMainArm();
                    HumanoidArm h = useMainMatrix ? main
                            : (main == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
                    Vec3 host = PunchyCompat.ourHeldPivot(h);
                    if (host != null) {
                        // Pushes main-hand particles to the right and off-hand ones to the left.
                        double sign = useMainMatrix ? 1.0 : -1.0;
                        // s is the pivot's depth along the look axis, at least 0.3. Offsets scale
                        // with it, so the spread looks the same on screen at any depth. With s 0.6
                        // and punchyLy 0, the particle sits 0.204 above the pivot.
                        double s = Math.max(0.3, host.subtract(camPos).dot(look));
                        double up2 = (punchyLy * 0.25 + 0.34) * s;
                        double side = (sign * 0.08 + punchyLx * 0.14) * s;
                        double fwd = punchyLz * 0.05 * s;
                        Vec3 w = host.add(up.scale(up2)).add(right.scale(side)).add(look.scale(fwd));
                        this.x = this.xo = w.x;
                        this.y = this.yo = w.y;
                        this.z = this.zo = w.z;
                        super.render(buffer, cam, partialTick);
                        return;
                    }
                }
            }
            Matrix4f m = useMainMatrix ? ParticleItemMatrix.mainHand : ParticleItemMatrix.offHand;
            double offX, offY, offZ;
            if (m != null) {
                // Jitter around the item centre along its projected diagonal.
                Vector3f c = m.transformPosition(0.5f, 0.5f, 0.5f, new Vector3f());
                // The item's (1,1) diagonal as projected on screen. If it is nearly edge-on,
                // vertical is used instead.
                Vector3f axis = m.transformDirection(new Vector3f(1f, 1f, 0f));
                double ax = axis.x();
                double ay = axis.y();
                double al = Math.sqrt(ax * ax + ay * ay);
                if (al > 0.0001) {
                    ax /= al;
                    ay /= al;
                } else {
                    ax = 0.0;
                    ay = 1.0;
                }
                // Perpendicular to the diagonal, rotated 90° in the screen plane.
                double pxs = -ay;
                double pys = ax;
                // along ranges from -0.17 to 0.27 for punchyLy within ±0.4.
                double along = punchyLy * 0.55 + 0.05;
                double perp = punchyLx * 0.08;
                offX = c.x() + ax * along + pxs * perp;
                offY = c.y() + ay * along + pys * perp;
                // View space looks down -z, so the negated depth is a forward distance along look.
                offZ = -c.z() + punchyLz * 0.06;
            } else {
                // With no item matrix, the spawn offset stays fixed relative to the camera.
                offX = camOffX;
                offY = camOffY;
                offZ = camOffZ;
            }
            Vec3 world = camPos
                    .add(right.scale(offX))
                    .add(up.scale(offY))
                    .add(look.scale(offZ));
            this.x = this.xo = world.x;
            this.y = this.yo = world.y;
            this.z = this.zo = world.z;
        }
        super.render(buffer, cam, partialTick);
    }

    /**
     * The hand flag picks the particle kind. The one-argument constructor makes world particles.
     */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final boolean hand;
        public Provider(SpriteSet sprites) { this(sprites, false); }
        public Provider(SpriteSet sprites, boolean hand) { this.sprites = sprites; this.hand = hand; }
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double vx, double vy, double vz) {
            GlowEnchantParticle p = new GlowEnchantParticle(level, x, y, z, vx, vy, vz, hand);
            p.pickSprite(sprites);
            return p;
        }
    }
}
