package com.cytador.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.client.LightConstants;
import com.cytador.client.OutlineConfig;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.compat.PunchyCompat;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.client.gl.FrameCamera;
import com.cytador.geom.Decisions;
import com.cytador.geom.RuneMotion;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;

/**
 * Hand runes (followCam) keep a point in item model space and are drawn through rbEmitEye relative
 * to the hand matrix. World runes move in world space and go through vanilla extraction.
 */
public final class GlowEnchantParticle extends SingleQuadParticle {

    public static volatile boolean renderHandPass = false;
    // Vrai pendant la passe glow : typeMain() vise alors le FBO glow.
    public static volatile boolean renderGlowPass = false;
    /**
     * These are per-hand epoch counters. A hand rune records them at spawn and is removed once its
     * own hand's counter differs.
     */
    public static volatile int handEpochMain = 0;
    public static volatile int handEpochOff  = 0;
    private static final int RB_OFFMASK_MAX = 12;
    // Frames d'une rune empruntée et tintée. À poser juste AVANT factory.createParticle(...) ; le
    // Provider les consomme dans ce même appel. Null/vide = sprite du SpriteSet.
    @Nullable public static List<TextureAtlasSprite> pendingSprites = null;
    public static int pendingTint = -1;

    // Côté main figé au spawn : 1 = main principale, 0 = secondaire, -1 = repli sur le signe d'abscisse.
    public static int pendingMainHand = -1;

    private boolean borrowedSprite;     // sprite emprunté (rune tintée)
    @Nullable private Identifier borrowedAtlas; // atlas figé au spawn
    @Nullable private List<TextureAtlasSprite> borrowedFrames; // frames pour l'alternance
    private int borrowedFrame;                                   // index d'alternance
    private static final int BORROWED_FRAME_TICKS = 2;          // ticks par frame
    private final boolean followCam;
    private double camOffX, camOffY, camOffZ;
    private final RuneMotion rbMotion;     // dérive contrainte
    private double rbDriftX, rbDriftY, rbDriftZ; // cumul de la dérive (repère caméra)
    private final float rbSpin;            // rotation propre de la quad
    // true = matrice d'ancrage de la main principale ; false = secondaire.
    private boolean useMainMatrix = true;
    private final float baseQuadSize; // taille de quad nue (avant scaling de config)
    private float punchyLx, punchyLy, punchyLz;
    // Position locale de la rune dans le repère du sprite.
    private float spriteMx, spriteMy, spriteMz = 0.5F;
    private boolean hasSprite = false;
    private boolean isBewlr = false;

    // Époques de spawn par main, comparées à handEpochMain/Off (cf. rbEpochStale).
    private final int spawnEpochMain = handEpochMain;
    private final int spawnEpochOff  = handEpochOff;

    /** La rune est-elle périmée ? Compare son époque à celle de la main qui l'ancre. */
    private boolean rbEpochStale() {
        return useMainMatrix ? spawnEpochMain != handEpochMain : spawnEpochOff != handEpochOff;
    }
    private int rbOffMaskFrames = 0;

    private GlowEnchantParticle(ClientLevel level, double x, double y, double z,
                                double vx, double vy, double vz, boolean hand) {
        super(level, x, y, z, vx, vy, vz, null);
        // The requested vertical speed is discarded.
        this.xd = vx; this.yd = 0.0D; this.zd = vz; // pas de vitesse verticale
        this.followCam = hand;
        this.rbMotion = new RuneMotion(level.getRandom()::nextFloat);
        // nextInt(17) - 8 gives an integer from -8 to 8 degrees.
        this.rbSpin = (float) Math.toRadians(level.getRandom().nextInt(17) - 8); // spin ±8°/tick
        // Légère diffusion en profondeur pour les runes main, accumulée ensuite via la dérive.
        if (hand) this.rbDriftZ = (level.getRandom().nextDouble() - 0.5D) * 0.21D * OutlineConfig.runeDepth;
        // Durée de vie : main 22–35 ticks, monde 40–59 ticks, les deux × runeLifetime.
        int rbBase   = followCam ? 22 : 40;
        int rbSpread = followCam ? 14 : 20;
        float rbMul  = Math.max(0.05f, OutlineConfig.runeLifetime);
        // A hand rune with 22 + 10 and runeLifetime 0.5 lives round(32 * 0.5) = 16 ticks. The
        // multiplier is floored at 0.05 and the result at 2 ticks.
        this.lifetime = Math.max(2, Math.round((rbBase + level.getRandom().nextInt(rbSpread)) * rbMul));
        // The bare size is between 0.02 and 0.04.
        this.baseQuadSize = 0.02f + level.getRandom().nextFloat() * 0.02f;
        this.quadSize = this.baseQuadSize;
        this.alpha = 1.0F;
        // Physique vanilla coupée : le mouvement vient uniquement de rbMotion.
        this.hasPhysics = false;
        this.gravity = 0.0F;

        // Position relative à la caméra figée au spawn
        if (hand) {
            Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
            Vec3 camPos = cam.position();
            Vector3fc l = cam.forwardVector();
            Vector3fc lf = cam.leftVector();
            Vector3fc u = cam.upVector();
            
            Vec3 look = new Vec3(l.x(), l.y(), l.z());
            // The camera exposes a left vector, so right is its negation.
            Vec3 right = new Vec3(-lf.x(), -lf.y(), -lf.z());
            Vec3 up = new Vec3(u.x(), u.y(), u.z());
            
            Vec3 rel = new Vec3(x - camPos.x, y - camPos.y, z - camPos.z);
            // This is the offset from the camera, projected on its right, up and forward axes at
            // spawn.
            this.camOffX = rel.dot(right);
            this.camOffY = rel.dot(up);
            this.camOffZ = rel.dot(look);
            // Côté de la rune : pendingMainHand s'il est posé, sinon signe d'abscisse caméra.
            this.useMainMatrix = (pendingMainHand >= 0) ? (pendingMainHand == 1) : (camOffX >= 0.0);

            this.punchyLx = (level.getRandom().nextFloat() - 0.5f) * 0.6f;
            this.punchyLy = (level.getRandom().nextFloat() - 0.5f) * 0.8f;
            this.punchyLz = (level.getRandom().nextFloat() - 0.5f) * 0.2f;

            // Point d'origine : BEWLR en priorité, puis HeldItemShapeSampler.
            float[] sc = new float[]{0f, 0f, 0.5f}; // {x, y, z}
            // Only one source is consumed: when the mask supplies a point, the sampler's pending
            // point is left untouched. If neither supplies one, hasSprite stays false and
            // rbEmitEye draws nothing.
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
        // The config is read on every call, so scale changes apply to living runes. The stored
        // quadSize is not used here.
        return this.baseQuadSize * Math.max(0.05F, OutlineConfig.particleScale);
    }

    @Override
    public int getLightCoords(float partialTick) {
        // Runes de la main : pleine luminosité ; les autres gardent la lumière du monde.
        return this.followCam ? LightConstants.FULL_BRIGHT : super.getLightCoords(partialTick);
    }

    public static final ParticleRenderType RB_HAND =
            new ParticleRenderType("astoutline:glow_enchant_hand", "as_hand");

    @Override
    public ParticleRenderType getGroup() {
        // Les particules « en main » passent par notre type propre, les autres gardent le groupe de base.
        if (this.followCam) {
            OutlineDebug.bump("R.groupe.main");
            return RB_HAND;
        }
        return super.getGroup();
    }

    /** Atlas du sprite emprunté (courant, sinon figé au spawn), sinon celui des particules. */
    public Identifier rbAtlas() {
        if (borrowedSprite) {
            if (this.sprite != null) return this.sprite.atlasLocation();
            if (this.borrowedAtlas != null) return this.borrowedAtlas;
        }
        return TextureAtlas.LOCATION_PARTICLES;
    }

    /** Émet le quad de la rune ancré à la main en espace œil. Retourne true si les sommets ont été émis. */
    public boolean rbEmitEye(VertexConsumer vc, float partialTick) {
        final boolean rbPunchy = PunchyCompat.isActive();
        final Matrix4f m = rbPunchy
                ? (useMainMatrix ? ParticleItemMatrix.punchyMainPose : ParticleItemMatrix.punchyOffPose)
                : (useMainMatrix ? ParticleItemMatrix.mainHand : ParticleItemMatrix.offHand);
        // Without an anchor matrix or a model point, nothing is emitted and false tells the
        // caller.
        if (m == null || !this.hasSprite) {
            if (OutlineDebug.enabled)
                OutlineDebug.bump("R.rune.ancre." + (rbPunchy ? "punchy" : "vanilla") + (m == null ? ".absente" : ".sansSprite"));
            return false;
        }
        if (OutlineDebug.enabled) OutlineDebug.bump("R.rune.ancre." + (rbPunchy ? "punchy" : "vanilla") + ".ok");
        if (OutlineDebug.enabled) OutlineDebug.bump("R.rune.groupe." + (this.followCam ? "main" : "monde"));
        final Vector3f e = m.transformPosition(spriteMx, spriteMy, spriteMz, new Vector3f());
        if (!Float.isFinite(e.x) || !Float.isFinite(e.y) || !Float.isFinite(e.z)) return false;

        {
            if (OutlineDebug.enabled && rbPunchy) {

                final Matrix4f rbAmb = new Matrix4f(RenderSystem.getModelViewMatrixCopy());
                OutlineDebug.bump("R.rune.ambiante." + (IrisCompat.isShaderPackActive() ? "shaders" : "vanilla"),
                        String.format("t(%.3f %.3f %.3f) m00=%.3f identite=%s", rbAmb.m30(), rbAmb.m31(), rbAmb.m32(),
                                rbAmb.m00(), rbAmb.equals(new Matrix4f(), 1e-5f)));
            }
            // Drift Z runs along the camera's forward axis, while eye space looks down -Z, hence
            // the sign.
            e.add((float) rbDriftX, (float) rbDriftY, (float) -rbDriftZ);
        }

        if (rbPunchy) {
            final Matrix4f rbCapMv = useMainMatrix ? ParticleItemMatrix.punchyMainMV : ParticleItemMatrix.punchyOffMV;
            // ModelView vivante sous shaderpack ou sans capture, sinon celle capturée au dessin.
            final boolean rbVivante = IrisCompat.isShaderPackActive() || rbCapMv == null;
            final Matrix4f rbSrc = rbVivante
                    ? new Matrix4f(RenderSystem.getModelViewMatrixCopy())
                    : new Matrix4f(rbCapMv);
            if (OutlineDebug.enabled) OutlineDebug.bump("R.diag.mvDessin",
                    ParticleItemMatrix.rbSignature(new Matrix4f(RenderSystem.getModelViewMatrixCopy())));
            // This is the inverse of the ModelView, applied in the MODELVIEW_VIVANTE case.
            rbSrc.invert();
            final Matrix4f rbPoseEye = useMainMatrix ? ParticleItemMatrix.punchyMainPoseEye
                    : ParticleItemMatrix.punchyOffPoseEye;
            // Choix du repère : inverse de la ModelView, pose œil, ou position laissée telle quelle.
            final Decisions.RepereRune rbRepere = Decisions.repereRune(rbVivante, IrisCompat.isShaderPackActive(),
                    rbPoseEye != null);
            switch (rbRepere) {
                case MODELVIEW_VIVANTE -> rbSrc.transformPosition(e);
                // POSE_OEIL recomputes the point from the eye pose, which replaces the drift added
                // above.
                case POSE_OEIL -> e.set(rbPoseEye.transformPosition(spriteMx, spriteMy, spriteMz, new Vector3f()));
                default -> { }
            }
            if (OutlineDebug.enabled) OutlineDebug.bump("R.rune.repere." + rbRepere);
            if (!Float.isFinite(e.x) || !Float.isFinite(e.y) || !Float.isFinite(e.z)) return false;
            OutlineDebug.bump("R.rune.repere." + (rbVivante ? "vivante" : "poseOeil"));
        }
        if (OutlineDebug.enabled) {
            OutlineDebug.bump("R.rune.posOeil." + (rbPunchy ? "punchy" : "vanilla"),
                String.format("e(%.3f %.3f %.3f) ancre(%.3f %.3f %.3f) monde(%.2f %.2f %.2f)",
                        e.x, e.y, e.z, m.m30(), m.m31(), m.m32(), this.x, this.y, this.z));
            final String rbMain = useMainMatrix ? "principale" : "secondaire";
            OutlineDebug.range("R.ancre.amplitudeX." + rbMain, m.m30());
            OutlineDebug.range("R.ancre.amplitudeY." + rbMain, m.m31());
            OutlineDebug.range("R.rune.ecartX." + rbMain, e.x - m.m30());
        }

        final float taille = this.getQuadSize(partialTick);
        final float rot = Mth.lerp(partialTick, this.oRoll, this.roll);
        // The corners are (1,-1), (1,1), (-1,1) and (-1,-1), rotated by rot and scaled by taille,
        // in counter-clockwise order. The quad is 2 * taille wide.
        final float c = Mth.cos(rot) * taille, sn = Mth.sin(rot) * taille;
        final float[][] coins = { {c + sn, sn - c}, {c - sn, sn + c}, {-c - sn, -sn + c}, {-c + sn, -sn - c} };
        final float[] us = {getU1(), getU1(), getU0(), getU0()};
        final float[] vs = {getV1(), getV0(), getV0(), getV1()};
        final int lum = this.getLightCoords(partialTick);
        if (OutlineDebug.enabled) {
            // Projection du point d'ancrage (ndc + w).
            final Matrix4f rbP = FrameCamera.armProjection(new Matrix4f());
            String rbNdc = "sans projection";
            if (rbP != null) {
                final Vector4f v = rbP.transform(new Vector4f(e.x, e.y, e.z, 1f));
                rbNdc = Math.abs(v.w) < 1e-6f ? "w nul"
                        : String.format("ndc(%.3f %.3f) w=%.3f", v.x / v.w, v.y / v.w, v.w);
            }
            // Aire signée (shoelace) : >0 = CCW, face avant.
            float rbAire = 0f;
            for (int i = 0; i < 4; i++) {
                // + binds tighter than &, so this is (i + 1) & 3, wrapping corner 3 back to 0.
                final float[] cur = coins[i], next = coins[i + 1 & 3];
                rbAire += cur[0] * next[1] - next[0] * cur[1];
            }
            OutlineDebug.bump("R.rune.atterrit",
                String.format("%s taille=%.4f alpha=%.3f aire=%+.6f %s m(%.3f %.3f %.3f)",
                    rbNdc, taille, this.alpha, rbAire,
                    rbAire > 0f ? "CCW face avant" : "CW face arriere ELIMINEE",
                    spriteMx, spriteMy, spriteMz));
            // Signale un sprite dont l'atlas courant diffère de l'atlas figé au spawn.
            if (this.borrowedSprite && this.sprite != null && this.borrowedAtlas != null
                    && !this.borrowedAtlas.equals(this.sprite.atlasLocation()))
                OutlineDebug.bump("R.rune.atlas.divergent", "fige=" + borrowedAtlas + " courant=" + this.sprite.atlasLocation());
            OutlineDebug.bump("R.rune.uv." + rbAtlas().getNamespace() + "_" + rbAtlas().getPath().replace('/', '_'),
                String.format("atlas=%s du=%.5f dv=%.5f u0=%.4f v0=%.4f", rbAtlas(), getU1() - getU0(), getV1() - getV0(), getU0(), getV0()));
        }
        for (int i = 0; i < 4; i++) {
            // All corners share e.z, so the quad lies in the eye XY plane and always faces the
            // camera.
            vc.addVertex(e.x + coins[i][0], e.y + coins[i][1], e.z)
                    .setUv(us[i], vs[i]).setColor(this.rCol, this.gCol, this.bCol, this.alpha).setLight(lum);
        }
        return true;
    }

    @Override
    protected SingleQuadParticle.Layer getLayer() {
        if (borrowedSprite) {
            if (followCam) return GlowLayers.handIp(rbAtlas());
            if (sprite != null) return GlowLayers.worldIp(sprite);
        }
        return followCam ? GlowLayers.HAND : SingleQuadParticle.Layer.TRANSLUCENT;
    }

    public void tick() {
        // Changement d'item de la main qui ancre la rune : on la retire.
        if (this.followCam && rbEpochStale()) { this.remove(); return; }
        // Plusieurs frames empruntées : alternance tous les BORROWED_FRAME_TICKS ticks.
        if (this.borrowedFrames != null && this.borrowedFrames.size() > 1) {
            // The counter runs from 0 to size * BORROWED_FRAME_TICKS - 1, and the frame is counter
            // / BORROWED_FRAME_TICKS. With 3 frames it runs 0..5 and each frame shows for 2 ticks.
            this.borrowedFrame = (this.borrowedFrame + 1) % (this.borrowedFrames.size() * BORROWED_FRAME_TICKS);
            this.setSprite(this.borrowedFrames.get(this.borrowedFrame / BORROWED_FRAME_TICKS));
        }
        // Matrice de la main plus à jour : on retire la rune.
        if (this.followCam && !ParticleItemMatrix.isFresh(useMainMatrix)) { this.remove(); return; }
        // The previous position is saved before moving, for interpolation.
        this.xo = this.x; this.yo = this.y; this.zo = this.z;

        // Because of the post-increment, the rune is removed on the tick where age, before
        // incrementing, has reached lifetime.
        if (this.age++ >= this.lifetime) { this.remove(); return; }

        // The config gravity is negated before being passed to the motion.
        final float grav = -OutlineConfig.runeGravity;
        this.rbMotion.advance(1.0F, grav, OutlineConfig.runeWaver);
        if (this.followCam) {
            // Runes main : la dérive est cumulée puis appliquée dans rbEmitEye.
            this.rbDriftX += this.rbMotion.dx();
            this.rbDriftY += this.rbMotion.dy();
            this.rbDriftZ += this.rbMotion.dz();
        } else {
            this.x += this.rbMotion.dx(); this.y += this.rbMotion.dy(); this.z += this.rbMotion.dz();
        }
        this.oRoll = this.roll;
        // oRoll holds last tick's roll for the interpolation in rbEmitEye.
        this.roll += this.rbSpin * OutlineConfig.runeSpin;
        // Fondu sur les derniers 35 % de la vie.
        final float fadeStart = this.lifetime * 0.65F;
        // lifetime - fadeStart is 0.35 * lifetime, at least 0.7 since lifetime is at least 2, so
        // there is no division by zero. For lifetime 30, fading starts after age 19.5; at age 25,
        // alpha is about 0.48.
        if (this.age > fadeStart)
            this.alpha = Math.max(0.0F, 1.0F - (this.age - fadeStart) / (this.lifetime - fadeStart));
    }



    /** True si la projection écran de la particule tombe loin du masque BEWLR, ou si elle ne peut être calculée. */
    private boolean rbBewlrOffMask() {
        final Vec3 cp = Minecraft.getInstance().gameRenderer.mainCamera().position();
        final Matrix4f rbRuneProj = FrameCamera.get(); if (rbRuneProj == null) return true;
        final Vector4f clip = new Matrix4f(rbRuneProj).mul(RenderSystem.getModelViewMatrixCopy())
            .transform(new Vector4f((float) (this.x - cp.x), (float) (this.y - cp.y), (float) (this.z - cp.z), 1f));
        if (!Float.isFinite(clip.x) || !Float.isFinite(clip.w) || Math.abs(clip.w) < 1e-5f) return true;
        // A negative w means the point is behind the camera, which is treated as off the mask.
        if (clip.w < 0) return true;
        return BewlrSpawnMask.isFarFromMask(clip.x / clip.w, clip.y / clip.w);
    }

    /** Re-projette la dérive (repère caméra) en vecteur monde.
     *  cam-right = -left, cam-up = up, cam-forward = look ; drift = right*dx + up*dy + forward*dz. */
    private Vec3 rbWorldDrift(Camera cam) {
        if (this.rbDriftX == 0.0D && this.rbDriftY == 0.0D && this.rbDriftZ == 0.0D) return Vec3.ZERO;
        final Vector3f r = new Vector3f(cam.leftVector()); r.negate();   // cam-right
        final Vector3f u = new Vector3f(cam.upVector());
        final Vector3f l = new Vector3f(cam.forwardVector());
        return new Vec3(
                r.x() * this.rbDriftX + u.x() * this.rbDriftY + l.x() * this.rbDriftZ,
                r.y() * this.rbDriftX + u.y() * this.rbDriftY + l.y() * this.rbDriftZ,
                r.z() * this.rbDriftX + u.z() * this.rbDriftY + l.z() * this.rbDriftZ);
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partialTicks) {
        if (this.followCam) {
            // Même règle que tick() ; la rune main se rend via rbEmitEye.
            if (this.rbEpochStale()) { this.remove(); return; }
            // Hand runes never add vanilla render state; they are drawn only in rbEmitEye.
            return;
        }
        super.extract(state, camera, partialTicks);
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final boolean hand;

        public Provider(SpriteSet sprites) { this(sprites, false); }
        public Provider(SpriteSet sprites, boolean hand) { this.sprites = sprites; this.hand = hand; }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double vx, double vy, double vz, RandomSource rbRandom) {
            GlowEnchantParticle p = new GlowEnchantParticle(level, x, y, z, vx, vy, vz, hand);
            // The statics are read and reset in this same call, so they apply to this one particle
            // only. Without borrowed frames, the tint is discarded.
            List<TextureAtlasSprite> borrowed = pendingSprites;
            int tint = pendingTint;
            pendingSprites = null;
            pendingTint = -1;
            if (borrowed != null && !borrowed.isEmpty()) {
                p.borrowedFrames = borrowed;
                // A random starting phase keeps runes that share a frame list from alternating in
                // step.
                p.borrowedFrame = level.getRandom().nextInt(borrowed.size() * BORROWED_FRAME_TICKS);
                p.setSprite(borrowed.get(p.borrowedFrame / BORROWED_FRAME_TICKS));
                p.borrowedSprite = true;
                // Atlas du sprite emprunté, figé au spawn.
                p.borrowedAtlas = borrowed.get(0).atlasLocation();
                // tint is 0xRRGGBB and its top byte is ignored. 0xFF8000 gives (1.0, about 0.5,
                // 0.0).
                p.setColor(((tint >> 16) & 0xFF) / 255.0F, ((tint >> 8) & 0xFF) / 255.0F, (tint & 0xFF) / 255.0F);
            } else {
                // On the SpriteSet path, the color stays at its default.
                p.setSprite(sprites.get(rbRandom));
            }
            return p;
        }
    }

}
