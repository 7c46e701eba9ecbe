package com.cytador.client;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single source of truth for the outline look, edited live from the config screen.
 *
 * Volatile static fields: the UI thread writes, the render thread reads.
 * {@link #applyHsv} keeps the HSV sliders and the RGB color in sync.
 */
public final class OutlineConfig {

    private OutlineConfig() {}

    // ---- outline ----
    public static volatile boolean enabled = true;
    /** true = screen-space outline pass; false = outline drawn around the model geometry. */
    public static volatile boolean screenSpaceOutline = true;
    /**
     * Range 1 to 30 is enforced only by the config screen slider. The defaults in this class are
     * repeated in the screen's per-row resets and in Reset all, so a change here must be made
     * there too.
     */
    public static volatile float radius = 4.0f;      // outline thickness in screen pixels
    public static volatile float intensity = 1.0f;   // opacity of the solid outline ring itself (0.1 = faint … 1.0 = full strength)
    public static volatile boolean outlineGlow = true; // soft glow halo around the outline; off = crisp solid ring only
    public static volatile float glowAmount = 1.0f;  // brightness of the outline glow halo only (1.0 = normal, >1 = wide bloom)
    public static volatile float blur = 1.0f;        // 1.0 = soft blurry halo (default); 0.0 = crisp solid edge
    public static volatile boolean sharpCorners = true; // true = square corners (Chebyshev), false = round (euclidean)

    // Active outline color as RGB, used by the config screen's preview swatch.
    // In CHAMELEON/RARITY modes the real per-item color is chosen at draw time.
    public static volatile float colorR = 1.0f;
    public static volatile float colorG = 0.4f;
    public static volatile float colorB = 0.9f;

    /**
     * How the outline color is chosen per item.
     *  - MANUAL: the single hand-tuned color (colorR/G/B).
     *  - CHAMELEON: a color taken from the item's own texture.
     *  - RARITY: a tier color by item value.
     */
    public enum ColorMode { MANUAL, CHAMELEON, RARITY }
    /**
     * MANUAL is also the value that Reset all and the color-mode reset restore.
     */
    public static volatile ColorMode colorMode = ColorMode.MANUAL;

    public static volatile boolean mobBodyOcclusion = true;

    // ---- player model mask ----
    // When ON, the player's model is drawn into the outline mask so it keeps a correct
    // silhouette while a shader pack is active.
    public static volatile boolean playerMaskUnderShaders = true;

    // ---- enchantment particles, glow, rune FX ----
    public static volatile boolean enchantParticles = true;
    /**
     * The screen slider bounds this to 0 to 3. It is dimmed while enchantParticles is off, but it
     * is not zeroed.
     */
    public static volatile float glowIntensity = 0.40f; // enchant glow brightness
    public static volatile float particleScale = 1.0f;  // rune particle size
    public static volatile float particleDensity = 1.0f; // rune particle count multiplier
    public static volatile float distanceFade = 0.70f;   // effect strength fade-out with distance (0=none, 1=full)

    // Extra item ids that should be outlined even if not enchanted.
    public static final Set<String> customItemIds = new HashSet<>();

    /**
     * Per-item rarity overrides (item id → tier), set from the rarity editor and used
     * in RARITY mode ahead of the automatic tier. ConcurrentHashMap: the editor (UI thread)
     * writes while the render thread reads.
     */
    public static final Map<String, OutlineTier> rarityOverrides = new ConcurrentHashMap<>();

    /** Debug: when ON, every item gets the rarity outline. Does not change any rarity overrides. */
    public static volatile boolean forceOutlineAll = false;

    // ---- diagnostics ----
    /** Debug: tint the final outline composite. */
    public static volatile boolean debugShowSilhouette = false;
    /** Debug: mask diagnostic view. */
    public static volatile boolean debugSpawnMask = false;

    /** Recompute RGB from the HSV sliders. Called after any H/S/V slider edit. */
    public static void applyHsv() {
        // Only the preview swatch reads colorR/G/B, so skipping this call after an H/S/V write
        // leaves the swatch showing the old color. The screen always calls this after setting
        // hsvH/S/V and before saving, so the saved RGB matches the saved HSV.
        float[] rgb = HsvUtil.hsvToRgb(hsvH, hsvS, hsvV);
        colorR = rgb[0];
        colorG = rgb[1];
        colorB = rgb[2];
    }

    // ---- HSV color picker state (drives colorR/G/B above) ----
    public static volatile float hsvH = 0.861f;
    public static volatile float hsvS = 0.60f;
    public static volatile float hsvV = 1.0f;
}
