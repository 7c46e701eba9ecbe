package com.cytador.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.cytador.client.OutlineConfig;
import com.cytador.client.compat.PunchyCompat;
import com.cytador.geom.RuneMotion;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Rune d'enchantement.
 *
 * Deux modes :
 *  - MAIN : la rune suit la caméra et la main tenue.
 *  - MONDE: spawn 3D classique.
 *
 * Physique : RuneMotion — réglé par OutlineConfig.runeGravity/runeWaver/runeSpin.
 * Rotation : roll de la texture mis à l'échelle par runeSpin.
 * Lifetime : mis à l'échelle par runeLifetime.
 */
public final class GlowEnchantParticle extends TextureSheetParticle {

    /**
     * Gates the hand render types. Their begin() returns null unless this is set, so they draw
     * nothing outside the dedicated hand pass.
     */
    public static volatile boolean renderHandPass = false;

    /** Époque de swing par main. Les particules capturent l'époque à la naissance ;
     *  à chaque tick/rendu, une particule dont l'époque diffère est retirée aussitôt. */
    public static volatile int handEpochMain = 0;
    public static volatile int handEpochOff = 0;

    /** Nombre d'images consécutives hors masque à partir duquel une rune BEWLR est retirée. */
    private static final int RB_OFFMASK_MAX = 12;

    /**
     * Depth test and depth writes are off so runes draw over the held item. The blend (SRC_ALPHA,
     * ONE) is additive, so overlapping runes brighten rather than cover each other.
     */
    public static final ParticleRenderType GLOW_ENCHANT_HAND = new ParticleRenderType() {
        @Override
        public @Nullable BufferBuilder begin(Tesselator tess, TextureManager tm) {
            // Hors phase main : aucune passe.
            if (!renderHandPass) return null;
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.setShader(GameRenderer::getParticleShader);
            return tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() { return "GLOW_ENCHANT_HAND"; }
    };

    private static final java.util.Map<net.minecraft.resources.ResourceLocation, ParticleRenderType> HAND_IP_TYPES
            = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, ParticleRenderType> WORLD_IP_TYPES
            = new java.util.concurrent.ConcurrentHashMap<>();

    public static java.util.Collection<ParticleRenderType> handIpTypes() { return HAND_IP_TYPES.values(); }

    private static ParticleRenderType handIp(final net.minecraft.resources.ResourceLocation atlas) {
        // One cached type per atlas keeps the instance stable for a given atlas. The particle
        // engine groups particles by render type, so a new instance per call would split them into
        // separate queues. Blending is normal alpha here, not additive, so item sprites keep their
        // colours.
        return HAND_IP_TYPES.computeIfAbsent(atlas, key -> new ParticleRenderType() {
            @Override
            public @Nullable BufferBuilder begin(Tesselator tess, TextureManager tm) {
                if (!renderHandPass) return null;
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.setShaderTexture(0, key);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShader(GameRenderer::getParticleShader);
                return tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
            }
            @Override
            public String toString() { return "GLOW_ENCHANT_HAND_IP[" + key + "]"; }
        });
    }

    /** Type de rendu monde pour l'atlas d'un sprite emprunté. */
    private static ParticleRenderType worldIp(final net.minecraft.resources.ResourceLocation atlas) {
        return WORLD_IP_TYPES.computeIfAbsent(atlas, key -> new ParticleRenderType() {
            @Override
            public @Nullable BufferBuilder begin(Tesselator tess, TextureManager tm) {
                // Unlike the hand types, world runes write depth and keep the depth test as left
                // by the caller.
                RenderSystem.depthMask(true);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShaderTexture(0, key);
                RenderSystem.setShader(GameRenderer::getParticleShader);
                return tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
            }
            @Override
            public String toString() { return "GLOW_ENCHANT_WORLD_IP[" + key + "]"; }
        });
    }

    /** Sprites d'item transmis au prochain spawn de rune, ou null. */
    @Nullable
    public static List<TextureAtlasSprite> pendingSprites;
    /** Teinte RGB transmise au prochain spawn de rune, ou -1 si absente. */
    public static int pendingTint = -1;
    /** Main d'où part le swing (1=main principale, 0=seconde main), -1 si inconnue. */
    public static int pendingMainHand = -1;

    private boolean borrowedSprite;
    @Nullable private ResourceLocation borrowedAtlas;
    /** Frames du sprite emprunté, ou null sans sprite emprunté. */
    @Nullable private List<TextureAtlasSprite> borrowedFrames;
    private int borrowedFrame;
    /**
     * The counter runs in ticks and the frame index is counter / 2. With 3 frames it cycles 0..5,
     * showing frames 0,0,1,1,2,2.
     */
    private static final int BORROWED_FRAME_TICKS = 2;

    private final boolean followCam;
    private double camOffX, camOffY, camOffZ;

    /** Mouvement de rune partagé — waver/spin/gravité. */
    private final RuneMotion rbMotion;
    /** Déplacement accumulé en axes caméra (mode follow-cam). */
    private double rbDriftX, rbDriftY, rbDriftZ;
    private final float rbSpin;

    /** Matrice de la main principale si vrai, sinon de la seconde main. */
    private boolean useMainMatrix = true;

    private final float baseQuadSize;

    private float punchyLx, punchyLy, punchyLz;
    private float spriteMx, spriteMy, spriteMz = 0.5f;
    private boolean hasSprite = false;
    private boolean isBewlr = false;

    /** Époques de swing au moment du spawn ; la particule se retire dès qu'elles divergent. */
    private final int spawnEpochMain = handEpochMain;
    private final int spawnEpochOff = handEpochOff;

    private boolean rbEpochStale() {
        // Only the epoch of the hand the rune is attached to matters. useMainMatrix is settled in
        // the constructor, after both epochs were captured.
        return useMainMatrix ? spawnEpochMain != handEpochMain : spawnEpochOff != handEpochOff;
    }

    /** Images consécutives où la rune se projette hors du masque BEWLR
     *  — voir {@link #RB_OFFMASK_MAX}. */
    private int rbOffMaskFrames = 0;

    private GlowEnchantParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz, boolean hand) {
        super(level, x, y, z, vx, vy, vz);
        // The incoming vy is ignored; vertical motion comes only from RuneMotion.
        this.xd = vx; this.yd = 0.0; this.zd = vz;
        this.followCam = hand;

        this.rbMotion = new RuneMotion(level.random::nextFloat);
        // Whole degrees in [-8, 8], converted to radians per tick before runeSpin scaling.
        this.rbSpin = (float) Math.toRadians(level.random.nextInt(17) - 8);

        // Random start depth of ±0.105 × runeDepth along the view axis.
        if (hand) rbDriftZ = (level.random.nextDouble() - 0.5) * 0.21 * OutlineConfig.runeDepth;

        // Durée de vie mise à l'échelle par runeLifetime.
        int rbBase = followCam ? 22 : 40, rbSpread = followCam ? 14 : 20;
        // The multiplier is floored at 0.05 and the result at 2 ticks. Hand runes get 22–35 ticks
        // and world runes 40–59, both before scaling. Example: base 22 + 10 with runeLifetime 0.5
        // gives 16.
        float rbMul = Math.max(0.05f, OutlineConfig.runeLifetime);
        this.lifetime = Math.max(2, Math.round((rbBase + level.random.nextInt(rbSpread)) * rbMul));

        this.baseQuadSize = 0.02f + level.random.nextFloat() * 0.02f;
        this.quadSize = baseQuadSize;
        this.alpha = 1.0f;
        this.hasPhysics = false;
        this.gravity = 0.0f;

        if (followCam) {
            net.minecraft.client.Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vec3 camPos = cam.getPosition();
            Vector3f l = cam.getLookVector();
            Vector3f lf = cam.getLeftVector();
            Vector3f u = cam.getUpVector();
            Vec3 look = new Vec3(l.x(), l.y(), l.z());
            Vec3 right = new Vec3(-lf.x(), -lf.y(), -lf.z());
            Vec3 up = new Vec3(u.x(), u.y(), u.z());
            Vec3 rel = new Vec3(x - camPos.x, y - camPos.y, z - camPos.z);
            camOffX = rel.dot(right); camOffY = rel.dot(up); camOffZ = rel.dot(look);

            // Main connue via pendingMainHand, sinon déduite du côté de l'écran (camOffX).
            this.useMainMatrix = pendingMainHand >= 0 ? (pendingMainHand == 1) : (camOffX >= 0);

            // Petits décalages locaux aléatoires.
            this.punchyLx = (level.random.nextFloat() - 0.5f) * 0.6f;  // [-0.30, 0.30]
            this.punchyLy = (level.random.nextFloat() - 0.5f) * 0.8f;  // [-0.40, 0.40]
            this.punchyLz = (level.random.nextFloat() - 0.5f) * 0.2f;  // [-0.10, 0.10]

            // Point d'ancrage dans le modèle de l'item : masque BEWLR en priorité,
            // sinon échantillonneur de forme de l'item tenu.
            float[] sc = new float[]{0f, 0f, 0.5f};
            // Because of the else-if, the shape sampler is not called when the mask supplies a
            // point. Only a true result means sc was filled.
            if (BewlrSpawnMask.consumePending(sc)) {
                spriteMx = sc[0]; spriteMy = sc[1]; spriteMz = sc[2]; hasSprite = true;
                this.isBewlr = true;
            } else if (HeldItemShapeSampler.consumePending(sc)) {
                spriteMx = sc[0]; spriteMy = sc[1]; spriteMz = sc[2]; hasSprite = true;
            }
        }
    }

    @Override public float getQuadSize(float partialTick) {
        // The 0.05 floor keeps runes visible when particleScale is zero or negative.
        return baseQuadSize * Math.max(0.05f, OutlineConfig.particleScale);
    }

    @Override public int getLightColor(float partialTick) {
        // 0xF000F0 is full block and sky light, so hand runes ignore world lighting.
        return followCam ? 0xF000F0 : super.getLightColor(partialTick);
    }

    @Override public ParticleRenderType getRenderType() {
        // Sprite d'item emprunté -> passe dédiée à son atlas ; sinon la passe glow partagée.
        if (borrowedSprite && borrowedAtlas != null) {
            // Item sprites may sit on another atlas than particles, so they need a pass that binds
            // that atlas.
            return followCam ? handIp(borrowedAtlas) : worldIp(borrowedAtlas);
        }
        return followCam ? GLOW_ENCHANT_HAND : ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override public void tick() {
        // Swing reçu depuis la création : la rune part aussitôt.
        if (followCam && rbEpochStale()) { remove(); return; }

        // Frames d'un sprite d'item animé : une frame tous les deux ticks, en boucle.
        if (borrowedFrames != null && borrowedFrames.size() > 1) {
            borrowedFrame = (borrowedFrame + 1) % (borrowedFrames.size() * BORROWED_FRAME_TICKS);
            setSprite(borrowedFrames.get(borrowedFrame / BORROWED_FRAME_TICKS));
        }
        // Capture de matrice de main périmée : retirer la rune.
        if (followCam && !ParticleItemMatrix.isFresh(useMainMatrix)) {
            remove(); return;
        }
        xo = x; yo = y; zo = z;
        // Compared before incrementing, so removal happens on the tick where age reaches lifetime.
        if (age++ >= lifetime) { remove(); return; }

        // Mouvement de rune : gravité et ondulation (waver).
        rbMotion.advance(1.0f, -OutlineConfig.runeGravity, OutlineConfig.runeWaver);

        if (followCam) {
            // Mode main : le déplacement s'accumule en axes caméra.
            rbDriftX += rbMotion.dx(); rbDriftY += rbMotion.dy(); rbDriftZ += rbMotion.dz();
        } else {
            x += rbMotion.dx(); y += rbMotion.dy(); z += rbMotion.dz();
        }

        // Spin sur axe Z de la texture via roll. runeSpin scale l'amplitude (0=fixe).
        oRoll = roll;
        roll += rbSpin * OutlineConfig.runeSpin;

        // Alpha falls linearly from 1 at 65% of lifetime to 0 at the end. Example: lifetime 40
        // gives fadeStart 26, and age 33 gives alpha 1 − 7/14 = 0.5.
        float fadeStart = lifetime * 0.65f;
        if (age > fadeStart) {
            alpha = Math.max(0.0f, 1.0f - (float) (age - fadeStart) / (float) (lifetime - fadeStart));
        }
    }

    /** La rune se projette-t-elle à l'écran hors du masque BEWLR ? */
    private boolean rbBewlrOffMask() {
        net.minecraft.client.Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 cp = cam.getPosition();
        // Projection × model-view applied to the camera-relative position gives clip coordinates.
        // Dividing x and y by w then yields normalized screen coordinates.
        org.joml.Matrix4f comb = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix())
                .mul(RenderSystem.getModelViewMatrix());
        Vector4f clip = comb.transform(new Vector4f(
                (float) (x - cp.x), (float) (y - cp.y), (float) (z - cp.z), 1f));
        // Projection invalide : comptée hors masque.
        if (!Float.isFinite(clip.x()) || !Float.isFinite(clip.w())
                || Math.abs(clip.w()) < 1e-5f) return true;
        // Derrière la caméra : comptée hors masque.
        if (clip.w() < 0f) return true;
        return BewlrSpawnMask.isFarFromMask(clip.x() / clip.w(), clip.y() / clip.w());
    }

    /** Déplacement de rune (mode follow-cam) exprimé en monde depuis les composantes caméra. */
    private Vec3 rbWorldDrift(net.minecraft.client.Camera cam) {
        if (rbDriftX == 0 && rbDriftY == 0 && rbDriftZ == 0) return Vec3.ZERO;
        Vector3f r = cam.getLeftVector(); Vector3f u = cam.getUpVector(); Vector3f l = cam.getLookVector();
        return new Vec3(
            -r.x() * rbDriftX + u.x() * rbDriftY + l.x() * rbDriftZ,
            -r.y() * rbDriftX + u.y() * rbDriftY + l.y() * rbDriftZ,
            -r.z() * rbDriftX + u.z() * rbDriftY + l.z() * rbDriftZ);
    }

    @Override
    public void render(VertexConsumer buffer, net.minecraft.client.Camera cam, float partialTick) {
        if (followCam) {
            // Re-vérification au rendu : le swing peut être arrivé après tick().
            if (rbEpochStale()) { remove(); return; }

            // Rune BEWLR : retirée après RB_OFFMASK_MAX images consécutives hors masque.
            if (isBewlr && age > 0) {
                if (rbBewlrOffMask()) { if (++rbOffMaskFrames >= RB_OFFMASK_MAX) { remove(); return; } }
                else rbOffMaskFrames = 0;
            }

            Vec3 camPos = cam.getPosition();
            // Axes caméra.
            Vector3f l = cam.getLookVector();
            Vector3f lf = cam.getLeftVector();
            Vector3f u = cam.getUpVector();
            Vec3 look  = new Vec3(l.x(), l.y(), l.z());
            Vec3 right = new Vec3(-lf.x(), -lf.y(), -lf.z());
            Vec3 up    = new Vec3(u.x(), u.y(), u.z());

            // Point échantillonné transformé par la matrice de main capturée,
            // puis ramené en monde par l'inverse de la modèle-vue courante.
            if (hasSprite && !PunchyCompat.isActive()) {
                org.joml.Matrix4f mm = useMainMatrix ? ParticleItemMatrix.mainHand : ParticleItemMatrix.offHand;
                if (mm != null) {
                    Vector3f e = mm.transformPosition(spriteMx, spriteMy, spriteMz, new Vector3f());
                    // The captured hand matrix maps the sampled point into view space. The inverse
                    // of the current model-view turns that into an offset from the camera in world
                    // axes.
                    org.joml.Matrix4f invMv = new org.joml.Matrix4f(RenderSystem.getModelViewMatrix()).invert();
                    Vector3f camRel = invMv.transformPosition(e.x(), e.y(), e.z(), new Vector3f());
                    Vec3 cp = cam.getPosition();
                    Vec3 rbD = rbWorldDrift(cam);
                    x = xo = cp.x + camRel.x() + rbD.x;
                    y = yo = cp.y + camRel.y() + rbD.y;
                    z = zo = cp.z + camRel.z() + rbD.z;
                    super.render(buffer, cam, partialTick);
                    return;
                }
            }

            if (PunchyCompat.isActive()) {
                // Compatibilité Punchy : poses et modèle-vue capturées par main.
                org.joml.Matrix4f pose = useMainMatrix
                        ? ParticleItemMatrix.punchyMainPose : ParticleItemMatrix.punchyOffPose;
                org.joml.Matrix4f capMv = useMainMatrix
                        ? ParticleItemMatrix.punchyMainMV : ParticleItemMatrix.punchyOffMV;
                if (hasSprite && pose != null) {
                    Vector3f e = pose.transformPosition(spriteMx, spriteMy, spriteMz, new Vector3f());
                    // Point non fini : la rune est retirée.
                    if (!Float.isFinite(e.x()) || !Float.isFinite(e.y()) || !Float.isFinite(e.z())) {
                        remove();
                        return;
                    }
                    // Sans shader pack Iris, la modèle-vue capturée sert d'inverse ; sinon la courante.
                    org.joml.Matrix4f invSrc = (!com.cytador.client.compat.IrisCompat.isShaderPackActive()
                            && capMv != null) ? new org.joml.Matrix4f(capMv)
                            : new org.joml.Matrix4f(RenderSystem.getModelViewMatrix());
                    Vector3f camRel = invSrc.invert().transformPosition(e, new Vector3f());
                    Vec3 cp = cam.getPosition();
                    Vec3 rbD = rbWorldDrift(cam);
                    x = xo = cp.x + camRel.x() + rbD.x;
                    y = yo = cp.y + camRel.y() + rbD.y;
                    z = zo = cp.z + camRel.z() + rbD.z;
                    super.render(buffer, cam, partialTick);
                    return;
                }
                // Sans point échantillonné : placement autour du pivot de l'objet tenu fourni par Punchy.
                net.minecraft.client.player.LocalPlayer pl = Minecraft.getInstance().player;
                if (pl != null) {
                    net.minecraft.world.entity.HumanoidArm mainArm = pl.getMainArm();
                    // The off hand is whichever arm is not the player's main arm.
                    net.minecraft.world.entity.HumanoidArm arm = useMainMatrix
                            ? mainArm
                            : (mainArm == net.minecraft.world.entity.HumanoidArm.RIGHT
                                ? net.minecraft.world.entity.HumanoidArm.LEFT
                                : net.minecraft.world.entity.HumanoidArm.RIGHT);
                    Vec3 pivot = PunchyCompat.ourHeldPivot(arm);
                    if (pivot != null) {
                        // Décalages mis à l'échelle par la profondeur du pivot le long du regard.
                        double sideSign = useMainMatrix ? 1 : -1;
                        // Offsets scale with the pivot's depth along the view, floored at 0.3.
                        // Example: pd = 1, punchyLy = 0 gives along = 0.34; main hand with
                        // punchyLx = 0.3 gives lateral = 0.08 + 0.042 = 0.122.
                        double pd = Math.max(0.3, pivot.subtract(camPos).dot(look));
                        double along = (0.34 + punchyLy * 0.25) * pd;
                        double lateral = (sideSign * 0.08 + punchyLx * 0.14) * pd;
                        double depthc = punchyLz * 0.05 * pd;
                        Vec3 rbD4 = rbWorldDrift(cam);
                        Vec3 w = pivot.add(up.scale(along)).add(right.scale(lateral))
                                      .add(look.scale(depthc)).add(rbD4);
                        x = xo = w.x; y = yo = w.y; z = zo = w.z;
                        super.render(buffer, cam, partialTick);
                        return;
                    }
                }
            }

            // Ancre au centre de la boîte du modèle de l'item, décalée le long
            // de sa diagonale (1,1,0) ; sinon l'écart caméra du spawn.
            org.joml.Matrix4f m = useMainMatrix ? ParticleItemMatrix.mainHand : ParticleItemMatrix.offHand;
            double offX, offY, offZ;
            if (m != null) {
                // Centre of the unit model box. The (1,1,0) diagonal is projected onto the view
                // plane and normalized, and (pxs, pys) is that axis turned 90°. When the diagonal
                // points almost along the view axis (length ≤ 1e-4), straight up is used instead.
                Vector3f c = m.transformPosition(0.5f, 0.5f, 0.5f, new Vector3f());
                Vector3f axis = m.transformDirection(new Vector3f(1f, 1f, 0f));
                double ax = axis.x(), ay = axis.y();
                double al = Math.sqrt(ax * ax + ay * ay);
                if (al > 1e-4) { ax /= al; ay /= al; } else { ax = 0; ay = 1; }
                double pxs = -ay, pys = ax;
                double along = punchyLy * 0.55 + 0.05;
                double perp = punchyLx * 0.08;
                offX = c.x() + ax * along + pxs * perp;
                offY = c.y() + ay * along + pys * perp;
                // View space looks down -Z while the look axis is positive forward, hence the sign
                // flip.
                offZ = -c.z() + punchyLz * 0.06;
            } else {
                // Without a hand matrix, the rune keeps its spawn offset in camera axes.
                offX = camOffX; offY = camOffY; offZ = camOffZ;
            }
            offX += rbDriftX; offY += rbDriftY; offZ += rbDriftZ;
            Vec3 world = camPos.add(right.scale(offX)).add(up.scale(offY)).add(look.scale(offZ));
            x = xo = world.x; y = yo = world.y; z = zo = world.z;
        }
        super.render(buffer, cam, partialTick);
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final boolean hand;

        public Provider(SpriteSet sprites) { this(sprites, false); }

        public Provider(SpriteSet sprites, boolean hand) {
            this.sprites = sprites;
            this.hand = hand;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double vx, double vy, double vz) {
            GlowEnchantParticle p = new GlowEnchantParticle(level, x, y, z, vx, vy, vz, hand);
            // Read once and reset at once, so the pending sprites and tint apply to exactly one
            // spawn. A tint of -1 has all bits set, which gives white (1,1,1).
            List<TextureAtlasSprite> borrowed = pendingSprites;
            int tint = pendingTint;
            // Toujours remises à zéro après lecture.
            pendingSprites = null;
            pendingTint = -1;
            if (borrowed != null && !borrowed.isEmpty()) {
                // Sprite de l'item tenu, teinté, avec une phase d'animation aléatoire.
                p.borrowedFrames = borrowed;
                // A random starting phase keeps runes from animating in lockstep.
                p.borrowedFrame = level.random.nextInt(borrowed.size() * BORROWED_FRAME_TICKS);
                p.setSprite(borrowed.get(p.borrowedFrame / BORROWED_FRAME_TICKS));
                p.borrowedSprite = true;
                // Atlas propre au sprite, pour choisir sa passe de rendu.
                p.borrowedAtlas = borrowed.get(0).atlasLocation();
                p.setColor(((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f);
            } else {
                p.pickSprite(sprites);
            }
            return p;
        }
    }

}
