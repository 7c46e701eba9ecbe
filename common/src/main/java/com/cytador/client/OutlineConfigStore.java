/*
 * Reads and writes the static fields of OutlineConfig as one JSON object in astoutline.json under
 * the platform config directory. load sets a field only when its key is present, so keys missing
 * from the file leave the field at its current value; it also maps the older keys roundness and
 * chameleonMode onto blur and colorMode. save rebuilds the whole object from the current fields
 * and overwrites the file, writing only the current key names, so the older keys drop out after
 * one save. Both methods get the file location from file().
 */
package com.cytador.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cytador.CytaDor;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.color.OutlineTier;
import com.cytador.platform.PlatformHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Persistance JSON de {@link OutlineConfig}. */
public final class OutlineConfigStore {
    /**
     * Pretty printing is used only for the final string in save; load parses with JsonParser and
     * does not use this instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until file() first runs; after that it holds the resolved path for the rest of the run.
     */
    private static Path configFile;

    private OutlineConfigStore() {}

    /**
     * Resolves astoutline.json against PlatformHelper.configDir() on the first call and returns
     * the cached path on every later call.
     */
    private static Path file() {
        if (configFile == null) {
            configFile = PlatformHelper.configDir().resolve("astoutline.json");
        }
        return configFile;
    }

    /**
     * Parsing and reading errors are caught and logged instead of thrown. Fields assigned before
     * the failing key keep their new values, and the fields after it keep what they had.
     */
    public static void load() {
        Path p = file();
        // With no file, nothing is assigned at all, so every field keeps its initializer, and
        // applyHsv is not run either.
        if (!Files.exists(p)) {
            CytaDor.LOGGER.info("AS-Outline: pas de config existante, defaults utilisés");
            return;
        }
        try {
            String json = Files.readString(p);
            // getAsJsonObject throws if the top-level value is not an object, for example a bare
            // array; the catch below then logs it.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("enabled")) OutlineConfig.enabled = root.get("enabled").getAsBoolean();
            if (root.has("radius")) OutlineConfig.radius = root.get("radius").getAsFloat();
            // Only an upper bound is applied: a stored 1.5 loads as 1.0, while 0.3 or a negative
            // value loads unchanged.
            if (root.has("intensity")) OutlineConfig.intensity = Math.min(1.0f, root.get("intensity").getAsFloat());
            if (root.has("outlineGlow")) OutlineConfig.outlineGlow = root.get("outlineGlow").getAsBoolean();
            if (root.has("glowAmount")) OutlineConfig.glowAmount = root.get("glowAmount").getAsFloat();
            // The older key roundness is read only when blur is absent, so a file holding both
            // keeps the blur value.
            if (root.has("blur")) OutlineConfig.blur = root.get("blur").getAsFloat();
            else if (root.has("roundness")) OutlineConfig.blur = root.get("roundness").getAsFloat();
            if (root.has("sharpCorners")) OutlineConfig.sharpCorners = root.get("sharpCorners").getAsBoolean();
            if (root.has("hsvH")) OutlineConfig.hsvH = root.get("hsvH").getAsFloat();
            if (root.has("hsvS")) OutlineConfig.hsvS = root.get("hsvS").getAsFloat();
            if (root.has("hsvV")) OutlineConfig.hsvV = root.get("hsvV").getAsFloat();
            // An unrecognised mode name resets colorMode to MANUAL. The chameleonMode branch runs
            // only when colorMode is absent, and a false value there changes nothing.
            if (root.has("colorMode")) {
                try { OutlineConfig.colorMode = OutlineConfig.ColorMode.valueOf(root.get("colorMode").getAsString()); }
                catch (IllegalArgumentException e) { OutlineConfig.colorMode = OutlineConfig.ColorMode.MANUAL; }
            } else if (root.has("chameleonMode") && root.get("chameleonMode").getAsBoolean()) {
                OutlineConfig.colorMode = OutlineConfig.ColorMode.CHAMELEON; // migration de l'ancien booléen
            }
            if (root.has("contourThickness")) OutlineConfig.contourThickness = root.get("contourThickness").getAsFloat();
            if (root.has("contourMaxDistance")) OutlineConfig.contourMaxDistance = root.get("contourMaxDistance").getAsFloat();
            // An unrecognised style name sets outlineStyle to RING, whatever the value was before.
            if (root.has("outlineStyle")) {
                try { OutlineConfig.outlineStyle = OutlineConfig.OutlineStyle.valueOf(root.get("outlineStyle").getAsString()); }
                catch (IllegalArgumentException ignored) { OutlineConfig.outlineStyle = OutlineConfig.OutlineStyle.RING; }
            }
            if (root.has("enchantParticles")) OutlineConfig.enchantParticles = root.get("enchantParticles").getAsBoolean();
            if (root.has("glowIntensity")) OutlineConfig.glowIntensity = root.get("glowIntensity").getAsFloat();
            if (root.has("particleScale")) OutlineConfig.particleScale = root.get("particleScale").getAsFloat();
            if (root.has("particleDensity")) OutlineConfig.particleDensity = root.get("particleDensity").getAsFloat();
            if (root.has("runeAdvanced")) OutlineConfig.runeAdvanced = root.get("runeAdvanced").getAsBoolean();
            if (root.has("runeGravity")) OutlineConfig.runeGravity = root.get("runeGravity").getAsFloat();
            if (root.has("runeWaver")) OutlineConfig.runeWaver = root.get("runeWaver").getAsFloat();
            if (root.has("runeSpin")) OutlineConfig.runeSpin = root.get("runeSpin").getAsFloat();
            if (root.has("runeDepth")) OutlineConfig.runeDepth = root.get("runeDepth").getAsFloat();
            if (root.has("runeLifetime")) OutlineConfig.runeLifetime = root.get("runeLifetime").getAsFloat();
            if (root.has("vibrantGlint")) OutlineConfig.vibrantGlint = root.get("vibrantGlint").getAsBoolean();
            if (root.has("glintSaturation")) OutlineConfig.glintSaturation = root.get("glintSaturation").getAsFloat();
            if (root.has("glintBrightness")) OutlineConfig.glintBrightness = root.get("glintBrightness").getAsFloat();
            if (root.has("glintFloor")) OutlineConfig.glintFloor = root.get("glintFloor").getAsFloat();
            if (root.has("glintScroll")) OutlineConfig.glintScroll = root.get("glintScroll").getAsFloat();
            if (root.has("glintPulse")) OutlineConfig.glintPulse = root.get("glintPulse").getAsFloat();
            if (root.has("glintHue")) OutlineConfig.glintHue = root.get("glintHue").getAsFloat();
            if (root.has("distanceFade")) OutlineConfig.distanceFade = root.get("distanceFade").getAsFloat();
            if (root.has("durabilityWarning")) OutlineConfig.durabilityWarning = root.get("durabilityWarning").getAsBoolean();
            if (root.has("hitFlash")) OutlineConfig.hitFlash = root.get("hitFlash").getAsBoolean();
            if (root.has("hitFlashSound")) OutlineConfig.hitFlashSound = root.get("hitFlashSound").getAsBoolean();
            // Unlike colorMode and outlineStyle, an unknown texture name leaves runeTexture
            // unchanged.
            if (root.has("runeTexture")) {
                try { OutlineConfig.runeTexture = OutlineConfig.RuneTexture.valueOf(root.get("runeTexture").getAsString()); }
                catch (IllegalArgumentException ignored) { /* valeur inconnue → valeur actuelle conservée */ }
            }
            if (root.has("mobBodyOcclusion")) OutlineConfig.mobBodyOcclusion = root.get("mobBodyOcclusion").getAsBoolean();
            if (root.has("playerMaskUnderShaders")) OutlineConfig.playerMaskUnderShaders = root.get("playerMaskUnderShaders").getAsBoolean();
            if (root.has("forceDeferred")) OutlineConfig.forceDeferred = root.get("forceDeferred").getAsBoolean();
            if (root.has("debugMode")) OutlineConfig.debugMode = root.get("debugMode").getAsBoolean();
            if (root.has("ringEnabled")) OutlineConfig.ringEnabled = root.get("ringEnabled").getAsBoolean();
            if (root.has("outlineItemFrames")) OutlineConfig.outlineItemFrames = root.get("outlineItemFrames").getAsBoolean();
            if (root.has("outlineEntityHeld")) OutlineConfig.outlineEntityHeld = root.get("outlineEntityHeld").getAsBoolean();
            // Each list is cleared before it is filled. If an element cannot be read as a string,
            // the exception leaves that list partly filled.
            for (String legkey : new String[]{"blacklistOff", "blacklistRing"}) {
                if (root.has(legkey)) {
                    Set<String> dst = legkey.equals("blacklistOff") ? OutlineConfig.blacklistOff : OutlineConfig.blacklistRing;
                    dst.clear();
                    root.getAsJsonArray(legkey).forEach(e -> dst.add(e.getAsString()));
                }
            }
            // The ids are collected into a temporary set first, so a bad element throws before
            // customItemIds is cleared and the existing ids survive.
            if (root.has("customItemIds")) {
                Set<String> items = new HashSet<>();
                root.getAsJsonArray("customItemIds").forEach(e -> items.add(e.getAsString()));
                OutlineConfig.customItemIds.clear();
                OutlineConfig.customItemIds.addAll(items);
                // Runs only after the new set is fully in place.
                OutlineTargets.invalidateCustom();
            }
            // A rarityOverrides value that is not a JSON object is ignored, and the existing map
            // is kept.
            if (root.has("rarityOverrides") && root.get("rarityOverrides").isJsonObject()) {
                OutlineConfig.rarityOverrides.clear();
                JsonObject ov = root.getAsJsonObject("rarityOverrides");
                for (Map.Entry<String, JsonElement> e : ov.entrySet()) {
                    // Entries whose tier name does not match an OutlineTier constant are skipped,
                    // and the other entries still load.
                    try { OutlineConfig.rarityOverrides.put(e.getKey(), OutlineTier.valueOf(e.getValue().getAsString())); }
                    catch (IllegalArgumentException ignored) { /* teinte inconnue → entrée ignorée */ }
                }
            }
            // Colour is handled last so that applyHsv, when it runs, sees the hsvH/hsvS/hsvV
            // values loaded above. The stored RGB is used only when all three channels are
            // present. If any one is missing, all three are rebuilt from HSV.
            if (root.has("colorR") && root.has("colorG") && root.has("colorB")) {
                OutlineConfig.colorR = root.get("colorR").getAsFloat();
                OutlineConfig.colorG = root.get("colorG").getAsFloat();
                OutlineConfig.colorB = root.get("colorB").getAsFloat();
            } else {
                OutlineConfig.applyHsv();
            }
            CytaDor.LOGGER.info("AS-Outline: config chargée depuis {}", p);
        } catch (IOException | RuntimeException t) {
            CytaDor.LOGGER.warn("AS-Outline: échec lecture config ({}), defaults utilisés: {}", p, t.toString());
        }
    }

    /**
     * Every field listed here is written on each call, so the file always reflects the full
     * current state rather than a merge with the previous contents.
     */
    public static void save() {
        Path p = file();
        try {
            // Creates the config directory if needed, because writeString fails when the parent
            // directory does not exist.
            Files.createDirectories(p.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("enabled", OutlineConfig.enabled);
            root.addProperty("radius", OutlineConfig.radius);
            root.addProperty("intensity", OutlineConfig.intensity);
            root.addProperty("outlineGlow", OutlineConfig.outlineGlow);
            root.addProperty("glowAmount", OutlineConfig.glowAmount);
            root.addProperty("blur", OutlineConfig.blur);
            root.addProperty("sharpCorners", OutlineConfig.sharpCorners);
            root.addProperty("hsvH", OutlineConfig.hsvH);
            root.addProperty("hsvS", OutlineConfig.hsvS);
            root.addProperty("hsvV", OutlineConfig.hsvV);
            root.addProperty("colorR", OutlineConfig.colorR);
            root.addProperty("colorG", OutlineConfig.colorG);
            root.addProperty("colorB", OutlineConfig.colorB);
            // Enums are stored by name(), which matches the valueOf lookups in load; renaming a
            // constant would make older files fall back during load.
            root.addProperty("colorMode", OutlineConfig.colorMode.name());
            root.addProperty("outlineStyle", OutlineConfig.outlineStyle.name());
            root.addProperty("contourThickness", OutlineConfig.contourThickness);
            root.addProperty("contourMaxDistance", OutlineConfig.contourMaxDistance);
            root.addProperty("enchantParticles", OutlineConfig.enchantParticles);
            root.addProperty("glowIntensity", OutlineConfig.glowIntensity);
            root.addProperty("particleScale", OutlineConfig.particleScale);
            root.addProperty("particleDensity", OutlineConfig.particleDensity);
            root.addProperty("runeAdvanced", OutlineConfig.runeAdvanced);
            root.addProperty("runeGravity", OutlineConfig.runeGravity);
            root.addProperty("runeWaver", OutlineConfig.runeWaver);
            root.addProperty("runeSpin", OutlineConfig.runeSpin);
            root.addProperty("runeDepth", OutlineConfig.runeDepth);
            root.addProperty("runeLifetime", OutlineConfig.runeLifetime);
            root.addProperty("vibrantGlint", OutlineConfig.vibrantGlint);
            root.addProperty("glintSaturation", OutlineConfig.glintSaturation);
            root.addProperty("glintBrightness", OutlineConfig.glintBrightness);
            root.addProperty("glintFloor", OutlineConfig.glintFloor);
            root.addProperty("glintScroll", OutlineConfig.glintScroll);
            root.addProperty("glintPulse", OutlineConfig.glintPulse);
            root.addProperty("glintHue", OutlineConfig.glintHue);
            root.addProperty("distanceFade", OutlineConfig.distanceFade);
            root.addProperty("durabilityWarning", OutlineConfig.durabilityWarning);
            root.addProperty("ringEnabled", OutlineConfig.ringEnabled);
            root.addProperty("outlineItemFrames", OutlineConfig.outlineItemFrames);
            root.addProperty("outlineEntityHeld", OutlineConfig.outlineEntityHeld);
            // Set iteration order decides the array order. load reads the arrays back into sets,
            // so the order has no effect when loading.
            com.google.gson.JsonArray rbOff = new com.google.gson.JsonArray(); OutlineConfig.blacklistOff.forEach(rbOff::add); root.add("blacklistOff", rbOff);
            com.google.gson.JsonArray rbRing = new com.google.gson.JsonArray(); OutlineConfig.blacklistRing.forEach(rbRing::add); root.add("blacklistRing", rbRing);
            root.addProperty("hitFlash", OutlineConfig.hitFlash);
            root.addProperty("hitFlashSound", OutlineConfig.hitFlashSound);
            root.addProperty("runeTexture", OutlineConfig.runeTexture.name());
            root.addProperty("mobBodyOcclusion", OutlineConfig.mobBodyOcclusion);
            root.addProperty("playerMaskUnderShaders", OutlineConfig.playerMaskUnderShaders);
            root.addProperty("forceDeferred", OutlineConfig.forceDeferred);
            root.addProperty("debugMode", OutlineConfig.debugMode);
            // customItemIds is written as a plain string array, the same shape load reads back
            // into the temporary set.
            JsonArray arr = new JsonArray();
            OutlineConfig.customItemIds.forEach(arr::add);
            root.add("customItemIds", arr);
            // The overrides map is written as an object keyed by item id, with each tier stored by
            // name.
            JsonObject ov = new JsonObject();
            OutlineConfig.rarityOverrides.forEach((k, v) -> ov.addProperty(k, v.name()));
            root.add("rarityOverrides", ov);
            // The whole file is replaced in a single writeString call, with no temporary file.
            Files.writeString(p, GSON.toJson(root));
        } catch (IOException t) {
            // Only IOException is caught here, so a failed write is logged and the in-memory
            // settings are left as they are.
            CytaDor.LOGGER.warn("AS-Outline: échec écriture config ({}): {}", p, t.toString());
        }
    }
}
