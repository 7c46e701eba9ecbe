package com.cytador.client;

import com.cytador.client.color.OutlineTier;
import com.cytador.geom.GlintColor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Live, in-memory outline configuration — the values the user tunes in the settings screen.
 *
 * <p>This class implements nothing: it is a plain bag of fields. Nothing here persists to disk.
 */
public final class OutlineConfig {
    private OutlineConfig() {}

    // ----- Defaults -----
    public static final boolean DEF_ENABLED = true;
    public static final float DEF_RADIUS = 15.0f;
    public static final float DEF_INTENSITY = 1.0f;
    public static final boolean DEF_OUTLINE_GLOW = true;
    public static final float DEF_GLOW_AMOUNT = 0.0f;
    public static final float DEF_BLUR = 0.0f;
    public static final boolean DEF_SHARP_CORNERS = true;
    public static final float DEF_COLOR_R = 1.0f;
    public static final float DEF_COLOR_G = 1.0f;
    public static final float DEF_COLOR_B = 1.0f;
    public static final float DEF_CONTOUR_THICKNESS = 0.375f;
    public static final float DEF_CONTOUR_MAX_DIST = 40.0f;
    public static final boolean DEF_DURABILITY_WARN = true;
    public static final boolean DEF_RING_ENABLED = true;
    public static final boolean DEF_OUTLINE_ITEM_FRAMES = true;
    public static final boolean DEF_OUTLINE_ENTITY_HELD = true;
    public static final boolean DEF_HIT_FLASH = true;
    public static final boolean DEF_HIT_FLASH_SOUND = true;
    public static final boolean DEF_MOB_OCCLUSION = true;
    public static final boolean DEF_PLAYER_MASK = true;
    public static final boolean DEF_FORCE_DEFERRED = false;
    public static final boolean DEF_ENCHANT_PARTICLES = true;
    public static final float DEF_GLOW_INTENSITY = 0.8f;
    public static final float DEF_PARTICLE_SCALE = 0.8f;
    public static final float DEF_PARTICLE_DENSITY = 1.5f;
    public static final float DEF_DISTANCE_FADE = 0.7f;
    public static final OutlineStyle DEF_OUTLINE_STYLE = OutlineStyle.CONTOUR;
    public static final RuneTexture DEF_RUNE_TEXTURE = RuneTexture.DEFAULT;
    public static final boolean DEF_RUNE_ADVANCED = true;
    public static final float DEF_RUNE_GRAVITY = -1.0f;
    public static final float DEF_RUNE_WAVER = 1.0f;
    public static final float DEF_RUNE_SPIN = 0.0f;
    public static final float DEF_RUNE_DEPTH = 1.0f;
    public static final float DEF_RUNE_LIFETIME = 1.0f;
    public static final boolean DEF_VIBRANT_GLINT = true;
    public static final float DEF_GLINT_SATURATION = 1.4f;
    public static final float DEF_GLINT_BRIGHTNESS = 1.1f;
    public static final float DEF_GLINT_PULSE = 0.15f;
    public static final float DEF_GLINT_HUE = 0.03f;
    public static final float DEF_GLINT_PULSE_FREQ = 4.0f;
    public static final ColorMode DEF_COLOR_MODE = ColorMode.MANUAL;

    /**
     * Each field is volatile, so a read sees the latest single write. Fields written together,
     * such as colorR/G/B or the glint pose, are not updated atomically, and another thread can see
     * a mix of old and new values. The collections below are final references only: their contents
     * stay mutable. The sets are plain HashSets with no locking here. rarityOverrides is a
     * ConcurrentHashMap, so it accepts no null keys or values.
     */
    public static volatile boolean enabled = DEF_ENABLED;
    /** Screen-space outline mode. On by default. */
    public static volatile boolean screenSpaceOutline = true;
    public static volatile float radius = DEF_RADIUS;
    public static volatile float intensity = DEF_INTENSITY;
    public static volatile boolean outlineGlow = DEF_OUTLINE_GLOW;
    public static volatile float glowAmount = DEF_GLOW_AMOUNT;
    public static volatile float blur = DEF_BLUR;
    public static volatile boolean sharpCorners = DEF_SHARP_CORNERS;

    /**
     * Teinte manuelle en HSV (0..1 chacun). {@code colorR/G/B} sont recalculés depuis ces
     * trois valeurs via {@link #applyHsv()}.
     */
    public static volatile float hsvH = 0.861f;
    /**
     * The HSV defaults have no DEF_ constants either.
     */
    public static volatile float hsvS = 0.60f;
    public static volatile float hsvV = 1.0f;

    /** Composantes RGB (0..1) de la teinte manuelle — ce que le pipeline de rendu lit. */
    public static volatile float colorR = DEF_COLOR_R;
    /**
     * colorR/G/B start from DEF_COLOR_* (1, 1, 1), not from hsvH/S/V. They only follow the HSV
     * fields after applyHsv has run.
     */
    public static volatile float colorG = DEF_COLOR_G;
    public static volatile float colorB = DEF_COLOR_B;

    /**
     * Comment le contour est coloré :
     *  - {@link ColorMode#MANUAL} — la teinte choisie par l'utilisateur ({@code colorR/G/B}).
     *  - {@link ColorMode#CHAMELEON} — la vraie couleur moyenne de la texture de l'entité.
     *  - {@link ColorMode#RARITY} — la teinte de la rareté de l'item tenu.
     */
    public enum ColorMode { MANUAL, CHAMELEON, RARITY }
    public static volatile ColorMode colorMode = DEF_COLOR_MODE;

    /** How the item outline is drawn: {@link OutlineStyle#RING} = halo; {@link OutlineStyle#CONTOUR} = outer outline. */
    public enum OutlineStyle { RING, CONTOUR }
    public static volatile OutlineStyle outlineStyle = DEF_OUTLINE_STYLE;
    public static volatile float contourThickness = DEF_CONTOUR_THICKNESS;
    public static volatile float contourMaxDistance = DEF_CONTOUR_MAX_DIST;
    public static volatile boolean durabilityWarning = DEF_DURABILITY_WARN;
    public static volatile boolean hitFlash = DEF_HIT_FLASH;
    public static volatile boolean hitFlashSound = DEF_HIT_FLASH_SOUND;
    public static volatile boolean mobBodyOcclusion = DEF_MOB_OCCLUSION;
    // Affiche le masque AS-Outline autour du joueur quand un shader est actif.
    public static volatile boolean playerMaskUnderShaders = DEF_PLAYER_MASK;
    // Force la passe deferred même avec un shader chargé.
    public static volatile boolean forceDeferred = DEF_FORCE_DEFERRED;
    public static volatile boolean enchantParticles = DEF_ENCHANT_PARTICLES;

    /** Texture des runes d'enchantement : celle du jeu, ou celle que fournit le mod Inventory Particles. */
    public enum RuneTexture { DEFAULT, INVENTORY_PARTICLES }
    public static volatile RuneTexture runeTexture = DEF_RUNE_TEXTURE;
    public static volatile float glowIntensity = DEF_GLOW_INTENSITY;
    public static volatile float particleScale = DEF_PARTICLE_SCALE;
    public static volatile float particleDensity = DEF_PARTICLE_DENSITY;
    // Effets « avancés » des runes d'enchantement.
    public static volatile boolean runeAdvanced = DEF_RUNE_ADVANCED;
    public static volatile float runeGravity = DEF_RUNE_GRAVITY;
    public static volatile float runeWaver = DEF_RUNE_WAVER;
    public static volatile float runeSpin = DEF_RUNE_SPIN;
    public static volatile float runeDepth = DEF_RUNE_DEPTH;
    public static volatile float runeLifetime = DEF_RUNE_LIFETIME;
    // Glint « vif » : recolore le vitrail des objets enchantés.
    public static volatile boolean vibrantGlint = DEF_VIBRANT_GLINT;
    /**
     * vibrantGlint, glintSaturation, glintBrightness and glintHue together form the pose
     * GlintTexture.sync compares. Any change to them triggers a texture rebuild, at most one per
     * 120 ms.
     */
    public static volatile float glintSaturation = DEF_GLINT_SATURATION;
    public static volatile float glintBrightness = DEF_GLINT_BRIGHTNESS;
    // Pulsation et teinte du glint.
    public static volatile float glintPulse = DEF_GLINT_PULSE;
    /**
     * glintPulse is not part of that pose, so changing it never rebuilds the recolored texture.
     */
    public static volatile float glintHue = DEF_GLINT_HUE;
    /** Affaiblissement des particules d'enchantement avec la distance. */
    public static volatile float distanceFade = DEF_DISTANCE_FADE;

    /** Item IDs (namespaced) that always get an outline. */
    public static final Set<String> customItemIds = new HashSet<>();

    // ----- Per-player lists (keyed by lowercase username) -----
    /** Lowercase usernames whose outline is forced off. */
    public static final Set<String> blacklistOff = new HashSet<>();
    /** Lowercase usernames listed for the first-person ring. */
    public static final Set<String> blacklistRing = new HashSet<>();

    /** Immersive first-person hand ring on/off. */
    public static volatile boolean ringEnabled = DEF_RING_ENABLED;
    /** Outline held items in item frames. */
    public static volatile boolean outlineItemFrames = DEF_OUTLINE_ITEM_FRAMES;
    /** Outline armor/items worn & held by OTHER mobs & players. */
    public static volatile boolean outlineEntityHeld = DEF_OUTLINE_ENTITY_HELD;

    /** Per-item rarity/tier overrides (namespaced id → tier). Empty = auto only. */
    public static final java.util.Map<String, OutlineTier> rarityOverrides = new java.util.concurrent.ConcurrentHashMap<>();

    /** Mode débogage. Impact performance — désactivé par défaut. */
    public static volatile boolean debugMode = false;

    /** Force toutes les entités éligibles dans le masque de silhouette. Désactivé par défaut. */
    public static volatile boolean forceOutlineAll = false;

    /** Contour-shape debugger: shows the silhouette mask. Off by default. */
    public static volatile boolean debugShowSilhouette = false;

    /** Debug view of the mobs' silhouette mask. Off by default. */
    public static volatile boolean debugSpawnMask = false;

    /** Sets the live outline color from HSV (0..1) and mirrors it to {@code colorR/G/B}. Pure — no persistence here. */
    public static void applyHsv() {
        // The result is read as red, green and blue at indexes 0, 1 and 2. These are three
        // separate volatile writes, so a reader can briefly see the new red with the old green and
        // blue.
        float[] rgb = GlintColor.hsvToRgb(hsvH, hsvS, hsvV);
        colorR = rgb[0]; colorG = rgb[1]; colorB = rgb[2];
    }
}
