package com.cytador.client.particle;

import org.joml.Matrix4f;

/**
 * Volatile capture of the held-item matrices, shared between the hand
 * renderer and the particle spawn / render code.
 */
public final class ParticleItemMatrix {

    // Vanilla held-item matrices.
    public static volatile Matrix4f mainHand;
    public static volatile Matrix4f offHand;
    // Punchy pose / model-view captures.
    public static volatile Matrix4f punchyMainPose;
    public static volatile Matrix4f punchyOffPose;
    public static volatile Matrix4f punchyMainMV;
    public static volatile Matrix4f punchyOffMV;
    public static volatile Matrix4f handProj;
    public static volatile Matrix4f punchyMainPoseFrozen;
    public static volatile Matrix4f punchyOffPoseFrozen;

    // Capture times in milliseconds; 0 = never captured. A capture older than
    // STALE_MS is not trusted.
    public static volatile long mainHandStamp, offHandStamp;
    public static volatile long punchyMainStamp, punchyOffStamp;
    /**
     * About nine frames at 60 fps.
     */
    public static final long STALE_MS = 150L;

    /** True when a captured hand matrix may be trusted (recent enough, or never
     *  captured). Uses the newer of the vanilla and punchy captures. */
    public static boolean isFresh(boolean mainHand) {
        long vanilla = mainHand ? mainHandStamp : offHandStamp;
        long punchy = mainHand ? punchyMainStamp : punchyOffStamp;
        // The newer capture decides. A vanilla capture 400 ms old with a punchy capture 20 ms old
        // still counts as fresh.
        long stamp = Math.max(vanilla, punchy);
        // A stamp of 0 means never captured, and that counts as fresh.
        return stamp == 0L || System.currentTimeMillis() - stamp <= STALE_MS;
    }

    private ParticleItemMatrix() {}
}
