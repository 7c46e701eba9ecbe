package com.cytador.client;

import com.cytador.client.color.OutlineTier;
import com.cytador.geom.Decisions;
import com.cytador.geom.GlintColor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * État runtime du mod (réglages du contour, des runes et du glint).
 *
 * <p>Persisté par {@link OutlineConfigStore} dans {@code astoutline.json}.
 */
public final class OutlineConfig {

    // Valeurs par défaut (reset).
    public static final boolean DEF_ENABLED = true;
    /**
     * The DEF_ constants are the reset targets. Load keeps any value present in the file, so
     * changing one only affects fresh installs and resets.
     */
    public static final float DEF_RADIUS = 15f;
    public static final float DEF_INTENSITY = 1f;
    public static final boolean DEF_OUTLINE_GLOW = true;
    public static final float DEF_GLOW_AMOUNT = 0f;
    public static final float DEF_BLUR = 0f;
    public static final boolean DEF_SHARP_CORNERS = true;
    // RGB par défaut = blanc pur.
    public static final float DEF_COLOR_R = 1f;
    public static final float DEF_COLOR_G = 1f;
    public static final float DEF_COLOR_B = 1f;
    // Épaisseur du contour propre.
    public static final float DEF_CONTOUR_THICKNESS = 0.375f;
    // Distance max d'affichage du contour.
    public static final float DEF_CONTOUR_MAX_DIST = 40f;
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
    public static final float DEF_RUNE_GRAVITY = -1f;
    public static final float DEF_RUNE_WAVER = 1f;
    public static final float DEF_RUNE_SPIN = 0f;
    public static final float DEF_RUNE_DEPTH = 1f;
    public static final float DEF_RUNE_LIFETIME = 1f;

    // Valeurs par défaut des réglages du glint.
    public static final boolean DEF_VIBRANT_GLINT = true;
    public static final float DEF_GLINT_SATURATION = 1.4f;
    public static final float DEF_GLINT_BRIGHTNESS = 2.5f;
    public static final float DEF_GLINT_PULSE = 0f;
    public static final float DEF_GLINT_HUE = 0f;
    public static final float DEF_GLINT_FLOOR = 0.5f;
    public static final float DEF_GLINT_SCROLL = 0.6f;
    public static final float DEF_GLINT_PULSE_FREQ = 4f;

    /** Mode de couleur du contour : manuel, caméléon ou par rareté. */
    public enum ColorMode { MANUAL, CHAMELEON, RARITY }

    // Mode de couleur du contour (Manuel / Caméléon / par Rareté). Remplace l'ancien booléen
    // chameleonMode (migration au chargement : chameleonMode true → CHAMELEON).
    public static final ColorMode DEF_COLOR_MODE = ColorMode.MANUAL;
    /**
     * Saved by constant name. A name that no longer matches a ColorMode constant loads as MANUAL.
     */
    public static volatile ColorMode colorMode = ColorMode.MANUAL;

    /** Style du contour : anneau (RING) ou silhouette qui suit la forme (CONTOUR). */
    public enum OutlineStyle { RING, CONTOUR }
    /**
     * Saved by constant name. An unknown saved name loads as RING, which differs from
     * DEF_OUTLINE_STYLE (CONTOUR).
     */
    public static volatile OutlineStyle outlineStyle = DEF_OUTLINE_STYLE;
    /**
     * Settings are static volatile fields, so a write on one thread is seen by later reads on any
     * other thread.
     */
    public static volatile boolean enabled = DEF_ENABLED;
    /**
     * Not written by OutlineConfigStore, so it starts at true on every launch.
     */
    public static volatile boolean screenSpaceOutline = true;
    public static volatile float radius = DEF_RADIUS;
    public static volatile float intensity = DEF_INTENSITY;
    /** Active le glow du contour. */
    public static volatile boolean outlineGlow = DEF_OUTLINE_GLOW;
    public static volatile float glowAmount = DEF_GLOW_AMOUNT;
    /** Rayon de flou des coins (0 = sans flou). */
    public static volatile float blur = DEF_BLUR;
    /** Coins anguleux nets. */
    public static volatile float dummyUnused_placeholder_never;
    public static volatile boolean sharpCorners = DEF_SHARP_CORNERS;
    // Couleur du contour : en HSV dans l'UI, stockée aussi en RGB (colorR/G/B), recalculée par applyHsv().
    public static volatile float hsvH = 0.861f;
    public static volatile float hsvS = 0.6f;
    public static volatile float hsvV = 1f;
    public static volatile float colorR = DEF_COLOR_R;
    public static volatile float colorG = DEF_COLOR_G;
    public static volatile float colorB = DEF_COLOR_B;

    // Épaisseur et distance max du contour.
    public static volatile float contourThickness = DEF_CONTOUR_THICKNESS;
    public static volatile float contourMaxDistance = DEF_CONTOUR_MAX_DIST;

    /** Décalage de profondeur du contour. Défaut {@link Decisions#toleranceProfondeur()}. */
    public static final float DEF_DEPTH_BIAS = Decisions.toleranceProfondeur();
    public static volatile float depthBias = DEF_DEPTH_BIAS;
    /** Debug : mode de visualisation de la profondeur (0 = off). */
    public static volatile int debugDepth = 0;

    /** Avertissement de durabilité faible. */
    public static volatile boolean durabilityWarning = DEF_DURABILITY_WARN;

    /** Clignotement rouge au hit. */
    public static volatile boolean hitFlash = DEF_HIT_FLASH;
    /** Son au clignotement rouge. */
    public static volatile boolean hitFlashSound = DEF_HIT_FLASH_SOUND;

    /** Occlusion des contours par le corps des mobs. */
    public static volatile boolean mobBodyOcclusion = DEF_MOB_OCCLUSION;

    // Masque joueur sous shaderpacks.
    public static volatile boolean playerMaskUnderShaders = DEF_PLAYER_MASK;

    // Force le pipeline deferred.
    public static volatile boolean forceDeferred = DEF_FORCE_DEFERRED;

    /** Particules d'enchantement au-dessus des items. */
    public static volatile boolean enchantParticles = DEF_ENCHANT_PARTICLES;

    /** Texture des runes volantes : défaut ou sprites de particules d'inventaire.
     *  Persistée dans astoutline.json. */
    public enum RuneTexture { DEFAULT, INVENTORY_PARTICLES }
    /**
     * An unknown saved name keeps the current value instead of resetting it.
     */
    public static volatile RuneTexture runeTexture = DEF_RUNE_TEXTURE;

    /** Runes — intensité du glow. */
    public static volatile float glowIntensity = DEF_GLOW_INTENSITY;
    /** Runes — taille des particules. */
    public static volatile float particleScale = DEF_PARTICLE_SCALE;
    /** Runes — densité d'émission. Plus haut = plus de particules simultanées. */
    public static volatile float particleDensity = DEF_PARTICLE_DENSITY;
    /** Runes — réglages avancés (gravité, ondulation, rotation, profondeur, durée de vie). */
    public static volatile boolean runeAdvanced = DEF_RUNE_ADVANCED;
    public static volatile float runeGravity = DEF_RUNE_GRAVITY;
    public static volatile float runeWaver = DEF_RUNE_WAVER;
    public static volatile float runeSpin = DEF_RUNE_SPIN;
    public static volatile float runeDepth = DEF_RUNE_DEPTH;
    public static volatile float runeLifetime = DEF_RUNE_LIFETIME;

    /** Glint vibrant : saturation, luminosité, pulsation, teinte, atténuation à distance. */
    public static volatile boolean vibrantGlint = DEF_VIBRANT_GLINT;
    public static volatile float glintSaturation = DEF_GLINT_SATURATION;
    public static volatile float glintBrightness = DEF_GLINT_BRIGHTNESS;
    /** 0 = pas de pulsation. */
    public static volatile float glintPulse = DEF_GLINT_PULSE;
    public static volatile float glintHue = DEF_GLINT_HUE;
    public static volatile float glintFloor = DEF_GLINT_FLOOR;
    public static volatile float glintScroll = DEF_GLINT_SCROLL;
    public static volatile float distanceFade = DEF_DISTANCE_FADE;

    /** IDs d'items forcés en outline. */
    public static final Set<String> customItemIds = new HashSet<>();

    /** Listes persistantes. {@code blacklistOff} : jamais d'outline ni runes. {@code blacklistRing} : jamais d'anneau. */
    public static final Set<String> blacklistOff = new HashSet<>();
    /**
     * These sets are final. Load clears and refills them in place, so references held elsewhere
     * stay valid.
     */
    public static final Set<String> blacklistRing = new HashSet<>();

    // Anneau des items au sol, cadres : persistés dans la config.
    public static volatile boolean ringEnabled = DEF_RING_ENABLED;
    public static volatile boolean outlineItemFrames = DEF_OUTLINE_ITEM_FRAMES;
    /** Contour des items tenus par les entités. */
    public static volatile boolean outlineEntityHeld = DEF_OUTLINE_ENTITY_HELD;

    // Teinte manuelle par item : clé = id de l'item, valeur = teinte (OutlineTier).
    public static final Map<String, OutlineTier> rarityOverrides = new ConcurrentHashMap<>();

    /** Debug — mode debug. */
    public static volatile boolean debugMode = false;
    /** Debug — contour sur tous les items. */
    public static volatile boolean forceOutlineAll = false;
    /** Debug — affiche la silhouette. */
    public static volatile boolean debugShowSilhouette = false;
    /**
     * This flag, forceOutlineAll, debugShowSilhouette and debugSpawnMask are not saved. Only
     * debugMode survives a restart.
     */
    public static volatile boolean debugShowMasks = false;
    /** Debug — masque de spawn. */
    public static volatile boolean debugSpawnMask = false;

    /**
     * Static holder; never instantiated.
     */
    private OutlineConfig() {}

    /** Recalcule le RGB depuis H/S/V (à appeler après avoir édité la teinte). */
    public static void applyHsv() {
        // Indices 0, 1 and 2 are taken as R, G and B. Call this after any edit of hsvH/hsvS/hsvV:
        // colorR/G/B are what save writes, and load prefers them over HSV.
        float[] rgb = GlintColor.hsvToRgb(hsvH, hsvS, hsvV);
        colorR = rgb[0]; colorG = rgb[1]; colorB = rgb[2];
    }
}
