package com.cytador.client;

/**
 * Item rarity tier, each with its own RGB color.
 */
public enum OutlineTier {
    /**
     * Components range from 0 to 1, and COMMON is plain white.
     */
    COMMON(1.00f, 1.00f, 1.00f),
    UNCOMMON(0.30f, 1.00f, 0.35f),
    RARE(0.30f, 0.55f, 1.00f),
    EPIC(0.75f, 0.35f, 1.00f),
    LEGENDARY(1.00f, 0.90f, 0.20f),
    MYTHIC(1.00f, 0.25f, 0.25f);

    public final float r, g, b;

    OutlineTier(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    /** RGB of the tier as a new array. */
    public float[] color() {
        return new float[] {r, g, b};
    }
}
