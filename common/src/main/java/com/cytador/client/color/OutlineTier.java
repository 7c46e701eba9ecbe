package com.cytador.client.color;

/**
 * The six built-in outline rarity tiers, mapped to highly-saturated RGB.
 *
 * {@link TierResolver} resolves each item's tier (user override → Apotheosis →
 * `astoutline:tier/*` tags → auto-guess); the color of that tier is then run
 * through the ordinary outline color pipeline, with the hit flash still on top.
 */
public enum OutlineTier {
    COMMON   (1.00f, 1.00f, 1.00f),  // white — neutral baseline
    UNCOMMON (0.30f, 1.00f, 0.35f),  // green
    RARE     (0.30f, 0.55f, 1.00f),  // blue
    EPIC     (0.75f, 0.35f, 1.00f),  // purple
    LEGENDARY(1.00f, 0.90f, 0.20f),  // gold
    MYTHIC   (1.00f, 0.25f, 0.25f);  // crimson

    public final float r;
    public final float g;
    public final float b;

    OutlineTier(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    /**
     * Returns a fresh array each call, so callers may change it without altering the tier's
     * fields.
     */
    public float[] color() {
        return new float[]{r, g, b};
    }
}
