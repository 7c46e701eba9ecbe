/*
 * Drives OutlineConfigStore against a temporary config directory that FMLPaths.CONFIGDIR points at
 * once before all tests. OutlineConfig keeps its settings in static fields shared by every test,
 * so the fields each test changes are put back to their defaults after it. One test saves
 * non-default values, overwrites them, loads, and expects the saved values back. The other writes
 * truncated JSON and expects load to change nothing.
 */
package com.cytador.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytador.client.color.OutlineTier;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The config file: what is saved comes back on load; a broken file leaves the settings as they were. */
class OutlineConfigStoreTest {

    /**
     * Set once in configDir and written directly by the broken-file test.
     */
    private static Path file;

    @BeforeAll
    static void configDir() throws Exception {
        Path dir = Files.createTempDirectory("astoutline-config");
        // This runs in a static @BeforeAll, so every test sees the temp dir as the config
        // directory.
        FMLPaths.CONFIGDIR.set(dir);
        file = dir.resolve("astoutline.json");
    }

    /**
     * Only these six fields are reset; radius is not, so the broken-file test sets it itself.
     */
    @AfterEach
    void backToDefaults() {
        OutlineConfig.enabled = OutlineConfig.DEF_ENABLED;
        OutlineConfig.outlineStyle = OutlineConfig.DEF_OUTLINE_STYLE;
        OutlineConfig.colorMode = OutlineConfig.DEF_COLOR_MODE;
        OutlineConfig.glintSaturation = OutlineConfig.DEF_GLINT_SATURATION;
        // Both are collections changed in place by the tests, so they are cleared rather than
        // replaced.
        OutlineConfig.customItemIds.clear();
        OutlineConfig.rarityOverrides.clear();
    }

    @Test
    void saveThenLoadGivesTheSameSettings() {
        OutlineConfig.enabled = false;
        OutlineConfig.outlineStyle = OutlineConfig.OutlineStyle.RING;
        OutlineConfig.colorMode = OutlineConfig.ColorMode.RARITY;
        OutlineConfig.glintSaturation = 0.25f;
        OutlineConfig.customItemIds.add("minecraft:stick");
        OutlineConfig.rarityOverrides.put("minecraft:bow", OutlineTier.MYTHIC);
        OutlineConfigStore.save();

        // Each saved field now holds something else, so the asserts below pass only if load brings
        // the saved values back.
        OutlineConfig.enabled = true;
        OutlineConfig.outlineStyle = OutlineConfig.OutlineStyle.CONTOUR;
        OutlineConfig.colorMode = OutlineConfig.ColorMode.MANUAL;
        OutlineConfig.glintSaturation = OutlineConfig.DEF_GLINT_SATURATION;
        OutlineConfig.customItemIds.clear();
        OutlineConfig.rarityOverrides.clear();
        OutlineConfigStore.load();

        assertFalse(OutlineConfig.enabled);
        assertEquals(OutlineConfig.OutlineStyle.RING, OutlineConfig.outlineStyle);
        assertEquals(OutlineConfig.ColorMode.RARITY, OutlineConfig.colorMode);
        assertEquals(0.25f, OutlineConfig.glintSaturation);
        // Set equality compares contents, so after load the list must hold exactly the stick and
        // nothing more.
        assertEquals(Set.of("minecraft:stick"), OutlineConfig.customItemIds);
        assertEquals(OutlineTier.MYTHIC, OutlineConfig.rarityOverrides.get("minecraft:bow"));
    }

    @Test
    void aBrokenFileLeavesTheSettingsAsTheyWere() throws Exception {
        OutlineConfig.enabled = true;
        // Set explicitly because backToDefaults never resets radius.
        OutlineConfig.radius = OutlineConfig.DEF_RADIUS;
        // The closing brace is missing; both fields differ from the current values, so a load that
        // applied them before failing would break the asserts.
        Files.writeString(file, "{ \"enabled\": false, \"radius\": 3");
        OutlineConfigStore.load();
        assertTrue(OutlineConfig.enabled);
        assertEquals(OutlineConfig.DEF_RADIUS, OutlineConfig.radius);
    }
}
