package com.cytador.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import standin.GameRun;

/** The enchantment runes and the retuned glint, in the program as it starts on NeoForge. */
class RunesAndGlintTest {

    // Density 4 (the slider's top) spawns a hand rune one tick in three.
    private static final String DENSE = "\"particleDensity\": 4.0";

    @Test
    void anEnchantedHeldItemSpawnsHandRunesOnlyWithTheRunesOn() throws Exception {
        // 30 ticks at one rune every three ticks yields some runes. F3 then prints the particle
        // count that particles() reads.
        String[] play = {"hold diamond_sword enchanted", "tick 30", "f3", "frame 60"};
        String on = new GameRun().withConfig("{ " + DENSE + " }").with("astoutline.debug", "true").play(play);
        String off = new GameRun().withConfig("{ " + DENSE + ", \"enchantParticles\": false }")
                .with("astoutline.debug", "true").play(play);

        assertTrue(particles(on) > 0, on);
        // The mod's diagnostics: runes joined the hand group, and the hand pass drew them.
        assertTrue(on.contains("R.groupe.main"), on);
        assertTrue(on.contains("R.runes.dessinees"), on);
        // ... with a sprite of their sprite set (no sprite gives an empty uv rectangle).
        assertTrue(on.contains("R.rune.uv.") && !on.contains("du=0.00000"), on);
        // With enchantParticles off, no rune spawns at all, not merely fewer.
        assertEquals(0, particles(off), off);
        assertFalse(off.contains("R.groupe.main"), off);
    }

    @Test
    void movingTheSaturationSliderReBakesTheGlintImage() throws Exception {
        GameRun run = new GameRun();
        // A frame bakes the glint; the Glint tab's Saturation slider goes to 0; the mod bakes at most once in
        // 120 ms, so the next frame comes later.
        String out = run.play("frame", "tick", "key U", "tick", "click 40 108", "release 40 108",
                "click 101 74", "release 101 74", "wait 150", "frame", "f3+s");

        // The first bake uses saturation 1.4 and a later bake uses 0.0. Order is checked by index.
        int first = out.indexOf("glint du mod (sat 1.4,");
        assertTrue(first >= 0 && out.indexOf("glint du mod (sat 0.0,") > first, out);
        // The stand-in's vanilla glint texture is one purple throughout; baked at saturation 0 it is grey.
        Path file = run.runDir.resolve("screenshots/debug/minecraft_textures_misc_enchanted_glint_item.png.png");
        int pixel = ImageIO.read(file.toFile()).getRGB(0, 0);
        assertTrue(isGrey(pixel), Integer.toHexString(pixel));
    }

    private static boolean isGrey(int argb) {
        // Alpha is ignored; only equal red, green and blue count as grey.
        int r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
        return r == g && g == b;
    }

    /** The particle count of the F3 debug screen. */
    private static int particles(String out) {
        // Only the first "P:" line in the output is read.
        Matcher m = Pattern.compile("\\[f3] P: (\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return Integer.parseInt(m.group(1));
    }
}
