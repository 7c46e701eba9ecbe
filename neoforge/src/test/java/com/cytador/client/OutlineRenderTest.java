package com.cytador.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.GameRun;

/**
 * The outline drawn each frame, as the program runs: read from the mod's diagnostics, a report per 60 frames
 * (report n covers frames 60(n-1) to 60n-1; frame 60n prints it).
 */
class OutlineRenderTest {

    /**
     * The colour the diagnostics print for the epic tier under RARITY colouring, in the r v b form
     * they use.
     */
    private static final String EPIC = "r=0.75 v=0.35 b=1.00";

    @Test
    void heldEnchantedItemIsOutlinedInBothStylesInFirstAndThirdPerson() throws Exception {
        // 59 + 61 = 120 frames, enough for two reports. F5 comes inside the first window, so
        // report 2 covers third person only.
        String[] play = {"hold diamond_sword enchanted", "frame 59", "key F5", "frame 61"};
        String ring = run("RING", "", play);
        // Every shader the mod loads must report "ok", so one shader that fails to load fails the
        // whole test.
        for (String line : ring.lines().filter(l -> l.startsWith("[shader]")).toList()) {
            assertTrue(line.endsWith(" ok"), line);
        }
        assertTrue(ring.contains("[shader] astoutline:dilate_v ok"), ring);
        // First person: captured as the hand's silhouette, ringed and composited in its tier's colour (epic).
        assertTrue(ring.contains("1.anchor.firstItem : minecraft:diamond_sword"), ring);
        String first = report(ring, 1);
        assertTrue(first.contains("3.capture.deferred") && first.contains("fp scale=1.00"), first);
        assertTrue(first.contains("8.passe.main"), first);
        assertEquals(EPIC, fact(first, "4.composite.color"), first);
        // Third person: the player's hand item is a world silhouette, with the player's body in the mask.
        String third = report(ring, 2);
        assertTrue(third.contains("8.passe.monde") && third.contains("R.masque.producteur.corpsJoueurLocal"), third);
        assertEquals(EPIC, fact(third, "4.composite.color"), third);

        String contour = run("CONTOUR", "", play);
        assertEquals("minecraft:diamond_sword " + EPIC, fact(report(contour, 1), "C.contour.item.main"), contour);
        assertEquals("minecraft:diamond_sword " + EPIC, fact(report(contour, 2), "C.contour.item.monde"), contour);
        // CONTOUR style draws straight contours, so no deferred silhouette capture may appear
        // anywhere in its output.
        assertFalse(contour.contains("3.capture.deferred"), contour);
    }

    @Test
    void itemInAFrameGetsNoOutlineWhenFramesAreOff() throws Exception {
        String out = run("CONTOUR", ", \"outlineItemFrames\": false",
                "frame-item diamond enchanted", "drop golden_apple enchanted", "frame 60");
        String report = report(out, 1);
        // The dropped apple beside it is outlined, the framed diamond is turned away at both anchors.
        assertEquals("minecraft:golden_apple r=0.30 v=0.55 b=1.00", fact(report, "C.contour.item.monde"), report);
        // Both counts are 59. Every frame that outlined the apple also turned the framed diamond
        // away.
        assertEquals("59", count(report, "C.contour.item.monde"), report);
        assertEquals("59", count(report, "1.anchor.porteurRefuse"), report);
    }

    @Test
    void damageCausedByThePlayerTurnsTheOutlineTowardTheFlash() throws Exception {
        // 59 + 60 + 59 + 2 frames give three reports. Report 2 covers the mob-on-mob hit, and
        // report 3 ends just after the 500 ms wait, at the pulse's peak.
        String out = run("RING", "", "hold diamond_sword enchanted", "frame 59",
                "damage 50 51 51", "frame 60", "frame 59", "damage 50 player 51", "wait 500", "frame 2");
        // Someone else's hit (mob 50 by entity 51): no flash, no sound.
        assertEquals(EPIC, fact(report(out, 2), "4.composite.color"), out);
        // The player's: the sound, and half a second later (the peak of its one-second pulse) the outline turned
        // toward green.
        assertTrue(out.contains("[sound] minecraft:entity.arrow.hit_player"), out);
        // The limit of -1 keeps trailing empty strings, so this counts every "[sound]". Exactly
        // one sound plays, from the player's hit only.
        assertEquals(1, out.split("\\[sound]", -1).length - 1, out);
        Matcher c = Pattern.compile("r=([\\d.]+) v=([\\d.]+) b=([\\d.]+)")
                .matcher(fact(report(out, 3), "4.composite.color"));
        assertTrue(c.find(), out);
        // EPIC is r=0.75 v=0.35 b=1.00, so all three bounds demand a move away from it: red down,
        // green up, blue down.
        assertTrue(Float.parseFloat(c.group(1)) < 0.5f && Float.parseFloat(c.group(2)) > 0.6f
                && Float.parseFloat(c.group(3)) < 0.6f, c.group());
    }

    @Test
    void ringOnlyCompatItemTakesTheRingInContourStyle() throws Exception {
        String out = run("CONTOUR", "", "hold cataclysm:the_incinerator enchanted", "offhand diamond_sword enchanted",
                "frame 60");
        String report = report(out, 1);
        // The compat item: the ring; the ordinary item in the other hand: the contour.
        assertTrue(report.contains("3.capture.deferred") && report.contains("8.passe.main"), report);
        assertEquals("minecraft:diamond_sword " + EPIC, fact(report, "C.contour.item.main"), report);
        assertEquals("59", count(report, "C.contour.item.main"), report);
    }

    @Test
    void itemDrawnByASpecialRendererIsRingedAndContoured() throws Exception {
        // Replayed straight into the silhouette target, with no queued silhouette beside it: still ringed.
        String ring = report(run("RING", "", "hold trident enchanted", "frame 60"), 1);
        // The trident goes through its special renderer and the ring pass still runs, though no
        // queued silhouette exists beside it.
        assertTrue(ring.contains("W.special.vu.TridentSpecialRenderer") && ring.contains("9.ring.ran"), ring);
        assertEquals(EPIC, fact(ring, "4.composite.color"), ring);
        String contour = report(run("CONTOUR", "", "hold trident enchanted", "frame 60"), 1);
        assertEquals("minecraft:trident " + EPIC, fact(contour, "C.contour.bewlr.main"), contour);
    }

    /** Runs the program with the outline in {@code style}, coloured by rarity, and the diagnostics on. */
    private static String run(String style, String moreConfig, String... lines) throws Exception {
        // The config is built as raw JSON text, so moreConfig must be empty or start with ", ".
        return new GameRun()
                .withConfig("{ \"outlineStyle\": \"" + style + "\", \"colorMode\": \"RARITY\"" + moreConfig + " }")
                .with("astoutline.debug", "true").play(lines);
    }

    /** The n-th report of the diagnostics (1 = the first). */
    private static String report(String out, int n) {
        // Element 0 is the output before the first report header, so reports[n] is the n-th report
        // and n needs length > n.
        String[] reports = out.split("rapport sur 60 frames");
        assertTrue(reports.length > n, "fewer than " + n + " reports:\n" + out);
        return reports[n];
    }

    /** What a diagnostics line shows after its count. */
    private static String fact(String report, String key) {
        // A line reads "[dbg]", three spaces, the key, the count, two spaces, then the value. The
        // key is quoted because keys contain dots. A missing key gives null, so the calling assert
        // fails with the report instead of throwing.
        Matcher m = Pattern.compile("\\[dbg]   " + Pattern.quote(key) + " +\\d+  (.*)").matcher(report);
        return m.find() ? m.group(1).strip() : null;
    }

    private static String count(String report, String key) {
        // The count is returned as text so it can be compared with "59" directly.
        Matcher m = Pattern.compile("\\[dbg]   " + Pattern.quote(key) + " +(\\d+)").matcher(report);
        return m.find() ? m.group(1) : null;
    }
}
