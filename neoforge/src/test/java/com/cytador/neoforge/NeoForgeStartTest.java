package com.cytador.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.GameRun;

/** The NeoForge start, as the README runs it: the mod loads, registers its parts, reads its config, then plays. */
class NeoForgeStartTest {

    @Test
    void startsWithTheSettingsOfItsConfigFileAndRunsFrames() throws Exception {
        // The outline is off from the file, and debug is on so that frame 60 prints a report.
        String out = new GameRun().withConfig("{ \"enabled\": false }").with("astoutline.debug", "true")
                .play("tick 3", "frame 60");

        assertTrue(out.contains("Actions & Stuff - Outline loaded."), out);
        assertTrue(out.contains("Registered particle type astoutline:glow_enchant_hand"), out);
        assertTrue(out.contains("Registered key mapping key.astoutline.toggle"), out);
        assertTrue(out.contains("Registered client command /astoutline"), out);
        assertTrue(out.contains("config chargée depuis"), out);
        // Sixty frames went through the mod's hooks, which saw the outline off, as the file says.
        assertTrue(out.contains("rapport sur 60 frames"), out);
        // The hooks logged that they saw the outline disabled, so the file's value reached them.
        assertTrue(out.contains("K.bras.desactive"), out);
    }
}
