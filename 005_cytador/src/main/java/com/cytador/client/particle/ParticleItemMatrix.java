package com.cytador.client.particle;

import com.cytador.geom.Occupancy;

import java.util.List;

import net.minecraft.world.item.Item;

import org.joml.Matrix4f;

/**
 * Shared hand matrices, held-item quads and per-hand capture timestamps used to position
 * hand enchant-glint particles.
 */
public final class ParticleItemMatrix {
    /**
     * Each field is published on its own. A reader can see values from different captures, e.g.
     * quads from one frame and their item from another.
     */
    public static volatile Matrix4f mainHand;
    public static volatile Matrix4f offHand;

    // Punchy-mode hand poses and modelviews, per hand.
    public static volatile Matrix4f punchyMainPose;
    public static volatile Matrix4f punchyOffPose;
    public static volatile Matrix4f punchyMainMV;
    public static volatile Matrix4f punchyOffMV;
    // Held items' quads and the items they were captured for.
    public static volatile List<Occupancy.Quad> mainHandQuads;
    public static volatile List<Occupancy.Quad> offHandQuads;
    public static volatile Item mainHandQuadsItem;
    public static volatile Item offHandQuadsItem;
    // Projection matrix used for the hand.
    public static volatile Matrix4f handProj;
    /**
     * Punchy poses held separately from the live punchy poses above.
     */
    public static volatile Matrix4f punchyMainPoseFrozen;
    public static volatile Matrix4f punchyOffPoseFrozen;
    // Capture timestamps (currentTimeMillis), per hand; 0 = never captured.
    public static volatile long mainHandStamp;
    public static volatile long offHandStamp;
    public static volatile long punchyMainStamp;
    public static volatile long punchyOffStamp;
    public static final long STALE_MS = 150L; // age after which a capture counts as stale

    /** True if the hand's most recent capture (vanilla or punchy) is at most {@link #STALE_MS}
     *  old, or if the hand was never stamped. */
    public static boolean isFresh(boolean mainHand) {
        // Example: vanilla at 1000 ms and punchy at 1100 ms gives stamp 1100. The hand is fresh up
        // to 1250 and stale from 1251.
        long vanilla = mainHand ? mainHandStamp : offHandStamp;
        long punchy = mainHand ? punchyMainStamp : punchyOffStamp;
        // whichever source captured last backs the slot
        long stamp = Math.max(vanilla, punchy);
        // A hand that was never stamped counts as fresh rather than stale.
        return stamp == 0L
                || (System.currentTimeMillis() - stamp) <= STALE_MS;
    }
    private ParticleItemMatrix() {}
}
