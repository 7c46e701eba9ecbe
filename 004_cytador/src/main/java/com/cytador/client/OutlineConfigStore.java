/*
 * Persists the outline settings held in OutlineConfig's static fields as a pretty-printed JSON
 * object in the mod loader's config directory. load copies each key that is present into the
 * matching field, leaves absent keys at their current values, and then calls
 * OutlineConfig.applyHsv. save writes every field back under the same keys. Both get the path
 * through file(). load also accepts the older keys roundness and chameleonMode, but save writes
 * only the current ones, so a load followed by a save rewrites an older file in the current form.
 */
package com.cytador.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cytador.CytaDor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

public final class OutlineConfigStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Path configFile;

    private OutlineConfigStore() {}

    /**
     * Resolves astoutline.json inside the config directory on the first call and returns the
     * cached path after that.
     */
    private static Path file() {
        if (configFile == null) {
            configFile = FMLPaths.CONFIGDIR.get().resolve("astoutline.json");
        }
        return configFile;
    }

    public static void load() {
        Path p = file();
        // A missing file is not an error, and every field keeps the default it already holds.
        if (!Files.exists(p)) {
            CytaDor.LOGGER.info("AS-Outline: pas de config existante, defaults utilisés");
            return;
        }
        // Any key may be absent, so each one is guarded by has(). A key of the wrong JSON type
        // throws into the catch below, and fields assigned before that point keep their new
        // values.
        try {
            String json = Files.readString(p);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("enabled")) OutlineConfig.enabled = root.get("enabled").getAsBoolean();
            if (root.has("radius")) OutlineConfig.radius = root.get("radius").getAsFloat();
            // Only the upper end is clamped: a stored 1.5 becomes 1.0, while a negative value is
            // kept as it is.
            if (root.has("intensity")) OutlineConfig.intensity = Math.min(1f, root.get("intensity").getAsFloat());
            if (root.has("outlineGlow")) OutlineConfig.outlineGlow = root.get("outlineGlow").getAsBoolean();
            if (root.has("glowAmount")) OutlineConfig.glowAmount = root.get("glowAmount").getAsFloat();
            // blur wins when both keys are present; a file with only roundness set to 0.3 gives
            // blur 0.3.
            if (root.has("blur")) OutlineConfig.blur = root.get("blur").getAsFloat();
            else if (root.has("roundness")) OutlineConfig.blur = root.get("roundness").getAsFloat();
            if (root.has("sharpCorners")) OutlineConfig.sharpCorners = root.get("sharpCorners").getAsBoolean();
            if (root.has("hsvH")) OutlineConfig.hsvH = root.get("hsvH").getAsFloat();
            if (root.has("hsvS")) OutlineConfig.hsvS = root.get("hsvS").getAsFloat();
            if (root.has("hsvV")) OutlineConfig.hsvV = root.get("hsvV").getAsFloat();
            // An unknown mode name falls back to MANUAL instead of aborting the load. With no
            // colorMode key at all, a true chameleonMode selects CHAMELEON, and false leaves the
            // current mode unchanged.
            if (root.has("colorMode")) {
                try { OutlineConfig.colorMode = OutlineConfig.ColorMode.valueOf(root.get("colorMode").getAsString()); }
                catch (IllegalArgumentException ignored) { OutlineConfig.colorMode = OutlineConfig.ColorMode.MANUAL; }
            } else if (root.has("chameleonMode") && root.get("chameleonMode").getAsBoolean()) {
                OutlineConfig.colorMode = OutlineConfig.ColorMode.CHAMELEON;
            }
            if (root.has("enchantParticles")) OutlineConfig.enchantParticles = root.get("enchantParticles").getAsBoolean();
            if (root.has("glowIntensity")) OutlineConfig.glowIntensity = root.get("glowIntensity").getAsFloat();
            if (root.has("particleScale")) OutlineConfig.particleScale = root.get("particleScale").getAsFloat();
            if (root.has("particleDensity")) OutlineConfig.particleDensity = root.get("particleDensity").getAsFloat();
            if (root.has("distanceFade")) OutlineConfig.distanceFade = root.get("distanceFade").getAsFloat();
            if (root.has("mobBodyOcclusion")) OutlineConfig.mobBodyOcclusion = root.get("mobBodyOcclusion").getAsBoolean();
            if (root.has("playerMaskUnderShaders")) OutlineConfig.playerMaskUnderShaders = root.get("playerMaskUnderShaders").getAsBoolean();
            // Ids are gathered into a fresh set before the shared set is touched, so a non-string
            // element aborts the load before the existing ids are cleared. Duplicates in the array
            // collapse to one entry.
            if (root.has("customItemIds")) {
                Set<String> items = new HashSet<>();
                root.getAsJsonArray("customItemIds").forEach(e -> items.add(e.getAsString()));
                OutlineConfig.customItemIds.clear();
                OutlineConfig.customItemIds.addAll(items);
            }
            // Overrides are replaced wholesale when the key holds an object. A value that is not
            // an OutlineTier name, such as "GOLD", skips only that entry.
            if (root.has("rarityOverrides") && root.get("rarityOverrides").isJsonObject()) {
                OutlineConfig.rarityOverrides.clear();
                JsonObject ov = root.getAsJsonObject("rarityOverrides");
                for (Map.Entry<String, JsonElement> e : ov.entrySet()) {
                    try { OutlineConfig.rarityOverrides.put(e.getKey(), OutlineTier.valueOf(e.getValue().getAsString())); }
                    catch (IllegalArgumentException ignored) {}
                }
            }
            // Runs after every field has been read, so it sees the loaded hsvH, hsvS and hsvV.
            OutlineConfig.applyHsv();
            CytaDor.LOGGER.info("AS-Outline: config chargée depuis {}", p);
        } catch (IOException | RuntimeException t) {
            CytaDor.LOGGER.warn("AS-Outline: échec lecture config ({}), defaults utilisés: {}", p, t.toString());
        }
    }

    /**
     * Stores the colour mode and tier overrides by enum name, which load reads back with valueOf.
     * The directory is created first in case it does not exist yet.
     */
    public static void save() {
        Path p = file();
        try {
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
            root.addProperty("colorMode", OutlineConfig.colorMode.name());
            root.addProperty("enchantParticles", OutlineConfig.enchantParticles);
            root.addProperty("glowIntensity", OutlineConfig.glowIntensity);
            root.addProperty("particleScale", OutlineConfig.particleScale);
            root.addProperty("particleDensity", OutlineConfig.particleDensity);
            root.addProperty("distanceFade", OutlineConfig.distanceFade);
            root.addProperty("mobBodyOcclusion", OutlineConfig.mobBodyOcclusion);
            root.addProperty("playerMaskUnderShaders", OutlineConfig.playerMaskUnderShaders);
            JsonArray arr = new JsonArray();
            OutlineConfig.customItemIds.forEach(arr::add);
            root.add("customItemIds", arr);
            JsonObject ov = new JsonObject();
            OutlineConfig.rarityOverrides.forEach((k,v) -> ov.addProperty(k, v.name()));
            root.add("rarityOverrides", ov);
            // Only I/O failures are caught; the in-memory settings are left as they are and a
            // warning is logged.
            Files.writeString(p, GSON.toJson(root));
        } catch (IOException t) {
            CytaDor.LOGGER.warn("AS-Outline: échec écriture config ({}): {}", p, t.toString());
        }
    }
}
