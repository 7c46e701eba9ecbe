package com.cytador.client.particle;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Matrices capturées pour l'item tenu en main, où vivent les runes de main,
 * avec l'horodatage de chaque capture.
 */
public final class ParticleItemMatrix {

    /**
     * volatile publishes each newly assigned matrix reference across threads. It does not guard
     * later changes made to the same object.
     */
    public static volatile Matrix4f mainHand;
    public static volatile Matrix4f offHand;

    /** Les mêmes poses capturées dans la pile du modèle de l'avatar. */
    public static volatile Matrix4f punchyMainPose;
    public static volatile Matrix4f punchyOffPose;

    /** Les mêmes captures dans la matrice de vue-modèle. */
    public static volatile Matrix4f punchyMainMV;
    public static volatile Matrix4f punchyOffMV;

    /** Projection utilisée pour le bras. */
    public static volatile Matrix4f handProj;

    /** Poses figées. */
    public static volatile Matrix4f punchyMainPoseFrozen;
    public static volatile Matrix4f punchyOffPoseFrozen;

    /** Horodatage (ms) de chaque capture ; 0 = jamais capturée. */
    public static volatile long mainHandStamp;
    public static volatile long offHandStamp;
    public static volatile long punchyMainStamp;
    public static volatile long punchyOffStamp;
    /** Âge maximal d'une capture encore considérée fraîche. */
    public static final long STALE_MS = 150;

    public static volatile Matrix4f punchyMainPoseEye;
    public static volatile Matrix4f punchyOffPoseEye;

    /**
     * La plus récente des captures de cette main date-t-elle de moins de
     * {@link #STALE_MS} ? Vrai aussi si aucune capture n'a jamais eu lieu.
     */
    public static boolean isFresh(boolean mainHand) {
        // The freshest of the vanilla and punchy captures decides.
        long vanilla = mainHand ? mainHandStamp : offHandStamp;
        long punchy = mainHand ? punchyMainStamp : punchyOffStamp;
        long stamp = Math.max(vanilla, punchy);
        // A stamp of 0 counts as fresh. A capture 100 ms old is fresh; one 151 ms old is stale.
        return stamp == 0L || System.currentTimeMillis() - stamp <= STALE_MS;
    }

    /**
     * Lecture de diagnostic : la direction avant (0,0,−1) ramenée par l'inverse
     * de la matrice, puis sa translation.
     */
    public static String rbSignature(Matrix4f m) {
        if (m == null) return "null";
        // The matrix is copied before inversion, so m is left unchanged.
        Matrix4f inv = new Matrix4f(m).invert();
        Vector3f f = inv.transformDirection(new Vector3f(0f, 0f, -1f));
        f.normalize();
        // m30, m31 and m32 are the translation column of the JOML matrix.
        return String.format("avant(%.2f %.2f %.2f) t(%.2f %.2f %.2f)",
                f.x, f.y, f.z, m.m30(), m.m31(), m.m32());
    }

    private ParticleItemMatrix() {}
}
