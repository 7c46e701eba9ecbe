package com.cytador.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import standin.GameRun;

/**
 * The key bindings and the config screens, played with the keyboard and the mouse in the program as it starts on
 * NeoForge (GUI 427x240; the places are those the "screen" input prints).
 */
class ConfigScreensTest {

    @Test
    void keysOpenTheConfigWhoseSwitchAndSliderSaveAndTheBoundToggleKeyTurnsTheOutlineOff() throws Exception {
        GameRun run = new GameRun();
        Files.writeString(run.runDir.resolve("options.txt"), "key_key.astoutline.toggle:O\n");
        String out = run.play("key U", "tick", "screen",
                "key O", "tick",                                  // a screen is open: it takes the key
                "click 170 95",                                   // the "Ring outlines" switch
                "click 110 160", "drag 200 161", "release 200 161", // the "Width" slider, 1..30
                "screen", "key ESCAPE", "screen", "key O", "tick");

        assertTrue(out.contains("[screen] Actions & Stuff - Outline (OutlineConfigScreen, 427x240)"), out);
        assertTrue(out.contains("ToggleSwitch \"Ring outlines\" x=100 y=87 w=142 h=18 on"), out);
        assertTrue(out.contains("ToggleSwitch \"Ring outlines\" x=100 y=87 w=142 h=18 off"), out);
        assertTrue(out.contains("OutlineSlider \"Width | 22\" x=100 y=153 w=142 h=18 focused"), out);
        assertTrue(out.contains("[screen] none"), out);
        // The toggle key counted once: in game, not while the screen was open.
        assertEquals(out.indexOf("[chat] AS-Outline off"), out.lastIndexOf("[chat] AS-Outline"), out);
        JsonObject config = JsonParser.parseString(Files.readString(run.config())).getAsJsonObject();
        assertFalse(config.get("ringEnabled").getAsBoolean());
        assertEquals(22.0, config.get("radius").getAsDouble());
        assertFalse(config.get("enabled").getAsBoolean());
    }

    @Test
    void aClickOnTheFooterReachesItsButtonAndNotTheRowClippedBeneathIt() throws Exception {
        // The "Draw distance" slider (y 197 to 215) runs on under the footer, where the content is clipped (y 206).
        String out = new GameRun().play("key U", "tick", "click 190 212", "release 190 212", "screen");

        assertTrue(out.contains("[screen] none"), out);
    }

    @Test
    void theColourPickerSetsTheColourAndTheRarityScreenCyclesAnItemsTier() throws Exception {
        GameRun run = new GameRun().withConfig("{ \"customItemIds\": [\"othermod:blade\"] }");
        String out = run.play("hold othermod:blade", "key U", "tick",
                "click 47 66", "click 150 74", "screen",          // the Color tab, "Pick a colour"
                "click 20 40", "drag 60 50", "release 60 50",     // on the gradient: hue 0.29, lightness 0.19
                "click 30 140",                                   // Done
                "click 150 45", "click 150 98",                   // the colour drop-down: "By rarity"
                "scroll 150 150 -3", "click 150 195",             // scrolled down to "Edit per-item rarity"
                "click 150 75",                                   // the mod tab "othermod"
                "click 100 150 right", "screen", "click 100 150", "click 100 150", "screen",
                "click 300 222", "screen");                       // Done

        assertTrue(out.contains("image astoutline:color_picker_gradient 150x93 x=16 y=32"), out);
        assertTrue(out.contains("[screen] Per-item Rarity (RarityOverrideScreen, 427x240)"), out);
        // One item of that mod; right from Auto goes round to the last tier, left twice to the first.
        assertTrue(out.contains("text \"othermod:blade\" x=44 y=156"), out);
        assertTrue(out.contains("text \"Mythic\""), out);
        assertTrue(out.contains("text \"1 items · 1 override\""), out);
        assertTrue(out.lastIndexOf("[screen] Actions & Stuff - Outline") > out.lastIndexOf("[screen] Per-item Rarity"), out);

        JsonObject config = JsonParser.parseString(Files.readString(run.config())).getAsJsonObject();
        assertEquals(0.0929, config.get("colorR").getAsDouble(), 1e-3);
        assertEquals(0.3871, config.get("colorG").getAsDouble(), 1e-3);
        assertEquals(0.0, config.get("colorB").getAsDouble(), 1e-3);
        assertEquals("RARITY", config.get("colorMode").getAsString());
        assertEquals("COMMON", config.getAsJsonObject("rarityOverrides").get("othermod:blade").getAsString());
    }
}
