/*
 * Collects per-frame timings for named rendering stages and per-frame event counts, folds them
 * into 60-frame windows and draws the published averages as a HUD overlay. Callers bracket a stage
 * with start and end, bump counters with add or inc, and must call endFrame once per frame to
 * close the frame accumulators. The timing and counter lines in render read only values published
 * at the end of the last full window. Every entry point does nothing while enabled is false, and
 * reset clears all accumulated and published state, which lives in static arrays indexed by enum
 * ordinal.
 */
package com.cytador.client;

import com.cytador.client.compat.IrisCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Sonde de performance du rendu astoutline : temps par étape, compteurs par frame,
 * moyennés sur {@value #WINDOW} frames et affichés en HUD.
 */
public final class PerfProbe {

    /**
     * Checked by every entry point. Being volatile, a change made from another thread is seen by
     * the next call.
     */
    public static volatile boolean enabled = false;

    // — étapes mesurées —
    public enum Slot {
        CAPTURE        ("capture (passe monde)"),
        COMPOSITE      ("composite (total)"),
        MOB_BODIES     ("  corps de mobs"),
        SILHOUETTE     ("  silhouette (flushGroup)"),
        ITEM_DEPTH     ("  profondeur items"),
        SPAWN_MASK     ("  spawn mask BEWLR"),
        RING           ("  passes de ring"),
        PUNCHY         ("Punchy renderFirstPerson"),
        GLOW           ("glow des runes"),
        /** Sous-étape de {@link #GLOW}. */
        GLOW_BLUR("  dont flou (2 passes)")

        ;


        /**
         * The two-space indent of a label is what marks a slot as a child, both for the total and
         * for the HUD layout.
         */
        final String label;
        Slot(String label) { this.label = label; }

        /** Une ligne indentée est un enfant, non compté dans le total. */
        boolean isChild() { return label.startsWith("  "); }
    }

    // — compteurs —
    public enum Counter {
        FB_BINDS   ("binds de framebuffer"),
        DRAWS      ("draws"),
        WORLD_ITEMS("items monde"),
        FP_ITEMS   ("items main"),
        MOBS       ("corps de mobs"),
        VERTS      ("sommets emis"),
        MESH_HIT   ("mesh cache: hits"),
        MESH_MISS  ("mesh cache: miss"),
        RAY_HIT    ("raycast cache: hits"),
        RAY_MISS   ("raycast cache: miss");
        final String label;
        Counter(String label) { this.label = label; }
    }

    /**
     * Array sizes follow the enum lengths, so adding a Slot or Counter grows every array with it.
     */
    private static final int NS = Slot.values().length;
    private static final int NC = Counter.values().length;
    private static final int WINDOW = 60;

    /**
     * Frame accumulators, cleared by endFrame after being folded into the window arrays below.
     */
    private static final long[] frameNanos = new long[NS];
    private static final int[]  frameCalls = new int[NS];
    private static final long[] frameCount = new long[NC];

    /**
     * Window accumulators. winMax keeps the largest single-frame total per slot, not the longest
     * single call.
     */
    private static final long[] winNanos = new long[NS];
    private static final int[]  winCalls = new int[NS];
    private static final long[] winMax   = new long[NS];
    private static final long[] winCount = new long[NC];
    private static long winFrameNanos = 0;
    private static long winFrameMax = 0;

    /** Valeurs publiées — ce que le panneau affiche, figé sur {@value #WINDOW} frames. */
    private static final double[] avgMicros = new double[NS];
    private static final double[] avgCalls  = new double[NS];
    private static final double[] maxMicros = new double[NS];
    private static final double[] avgCount  = new double[NC];
    private static double avgFrameMs = 0;
    private static double maxFrameMs = 0;
    private static int frames = 0;
    private static long lastFrameStamp = 0;

    private PerfProbe() {}

    // — API —

    /** {@code 0} quand éteint : {@link #end} ne mesure alors rien du tout. */
    public static long start() { return enabled ? System.nanoTime() : 0L; }

    public static void end(Slot s, long t0) {
        // A zero t0 means start was called while disabled, so a probe enabled between start and
        // end records nothing rather than a huge elapsed time.
        if (!enabled || t0 == 0) return;
        // Several calls within one frame add up, and frameCalls keeps their number so the HUD can
        // show calls per frame.
        frameNanos[s.ordinal()] += System.nanoTime() - t0;
        frameCalls[s.ordinal()]++;
    }

    public static void add(Counter c, long n) { if (enabled) frameCount[c.ordinal()] += n; }
    public static void inc(Counter c) { if (enabled) frameCount[c.ordinal()]++; }

    public static void countFbBind() { inc(Counter.FB_BINDS); }
    public static void countDraw()   { inc(Counter.DRAWS); }

    /** Borne de frame : clôt les accumulateurs et, sur {@value #WINDOW} frames,
     *  publie les moyennes pour le panneau. */
    public static void endFrame() {
        if (!enabled) return;
        long now = System.nanoTime();
        // The first frame after enabling or reset has no previous stamp. Gaps of a second or more,
        // and non-positive gaps, are left out of the frame-time sum and maximum.
        if (lastFrameStamp != 0) {
            long dt = now - lastFrameStamp;
            if (dt > 0 && dt < 1_000_000_000L) {
                winFrameNanos += dt;
                if (dt > winFrameMax) winFrameMax = dt;
            }
        }
        lastFrameStamp = now;
        for (int i = 0; i < NS; i++) {
            winNanos[i] += frameNanos[i];
            winCalls[i] += frameCalls[i];
            if (frameNanos[i] > winMax[i]) winMax[i] = frameNanos[i];
            frameNanos[i] = 0;
            frameCalls[i] = 0;
        }
        for (int i = 0; i < NC; i++) {
            winCount[i] += frameCount[i];
            frameCount[i] = 0;
        }
        // Publishing happens once every 60 calls. For example, a slot totalling 6,000,000 ns over
        // the window gives avgMicros 6,000,000 / 1000 / 60 = 100 us, and 90 calls give avgCalls
        // 1.5.
        if (++frames >= WINDOW) {
            for (int i = 0; i < NS; i++) {
                avgMicros[i] = winNanos[i] / 1000.0 / frames;
                avgCalls[i]  = (double) winCalls[i] / frames;
                maxMicros[i] = winMax[i] / 1000.0;
                winNanos[i] = 0; winCalls[i] = 0; winMax[i] = 0;
            }
            for (int i = 0; i < NC; i++) {
                avgCount[i] = (double) winCount[i] / frames;
                winCount[i] = 0;
            }
            // Frame time is the average interval between endFrame calls, so 600,000,000 ns summed
            // over 60 frames gives 10 ms.
            avgFrameMs = winFrameNanos / 1_000_000.0 / frames;
            maxFrameMs = winFrameMax / 1_000_000.0;
            winFrameNanos = 0; winFrameMax = 0;
            frames = 0;
        }
    }

    public static void reset() {
        for (int i = 0; i < NS; i++) {
            frameNanos[i] = 0; frameCalls[i] = 0;
            winNanos[i] = 0; winCalls[i] = 0; winMax[i] = 0;
            avgMicros[i] = 0; avgCalls[i] = 0; maxMicros[i] = 0;
        }
        for (int i = 0; i < NC; i++) {
            frameCount[i] = 0; winCount[i] = 0; avgCount[i] = 0;
        }
        winFrameNanos = 0; winFrameMax = 0; avgFrameMs = 0; maxFrameMs = 0;
        // Clearing lastFrameStamp makes the next endFrame skip the interval measurement instead of
        // timing across the reset.
        frames = 0; lastFrameStamp = 0;
    }

    // — affichage —

    /** Somme des étapes de niveau supérieur, sans les enfants indentés. */
    private static double totalMicros() {
        // Only the four top-level slots CAPTURE, COMPOSITE, PUNCHY and GLOW are summed, and
        // indented children are left out of the total.
        double t = 0;
        for (Slot s : Slot.values()) {
            if (!s.isChild()) t += avgMicros[s.ordinal()];
        }
        return t;
    }

    /**
     * HUD de perf, dessiné seulement quand {@link #enabled} est vrai.
     */
    public static void render(GuiGraphics gg) {
        if (!enabled) return;
        Minecraft mc = Minecraft.getInstance();
        final int x = 4, y0 = 4, lh = 10;

        List<String> lines = new ArrayList<>();
        double total = totalMicros();
        double frameUs = avgFrameMs * 1000.0;
        // The share compares the summed stages with the measured frame interval. For example, 500
        // us of stages in a 10 ms frame gives 5%, and 1000 / 10 ms gives 100 FPS. Both fall back
        // to 0 before any window has been published.
        double sharePct = frameUs > 1.0 ? total / frameUs * 100.0 : 0;
        double fps = avgFrameMs > 0.001 ? 1000.0 / avgFrameMs : 0;

        lines.add("§dAS-Outline perf§r §7(moy/frame sur " + WINDOW + " frames)");
        // The mode line reads live flags from IrisCompat, DeferredSilhouette and OutlineConfig at
        // draw time, unlike the timing lines, which use values frozen at the last window.
        boolean shaders = IrisCompat.isShaderPackActive();
        boolean deferred = IrisCompat.useDeferredOutline();
        lines.add(String.format(
                "§7mode: %s · %s · flatcache %s · mobocc %s",
                shaders ? "§bSHADERS§7" : "§fsans shaders§7",
                deferred ? "§edifféré§7" : "§ainline§7",
                DeferredSilhouette.flatCacheEnabled ? "on" : "§coff§7",
                OutlineConfig.mobBodyOcclusion ? "on" : "§coff§7"));
        lines.add(String.format("§fra§7me §f%.2f ms§7 (%.0f FPS, pire %.1f ms)  ·  §dastoutline §f%.1f%%",
                avgFrameMs, fps, maxFrameMs, sharePct));
        lines.add("");
        for (Slot s : Slot.values()) {
            int i = s.ordinal();
            double us = avgMicros[i];
            // The line colour is chosen from the average cost in four bands: above 300 us, above
            // 120, above 40, and the rest.
            String colour = us > 300 ? "§c" : us > 120 ? "§6" : us > 40 ? "§e" : "§a";
            lines.add(String.format("%s%-26s %7.1f us  §7max %6.1f  x%.1f",
                    colour, s.label, us, maxMicros[i], avgCalls[i]));
        }
        lines.add(String.format("§f%-26s %7.1f us  §7= %.1f%% de la frame", "TOTAL", total, sharePct));
        lines.add("");
        lines.add(String.format("§7%s %.1f · %s %.1f · %s %.1f",
                Counter.WORLD_ITEMS.label, avgCount[Counter.WORLD_ITEMS.ordinal()],
                Counter.FP_ITEMS.label,    avgCount[Counter.FP_ITEMS.ordinal()],
                Counter.MOBS.label,        avgCount[Counter.MOBS.ordinal()]));
        lines.add(String.format("§7%s %.0f · %s %.1f · %s %.1f",
                Counter.VERTS.label,    avgCount[Counter.VERTS.ordinal()],
                Counter.DRAWS.label,  avgCount[Counter.DRAWS.ordinal()],
                Counter.FB_BINDS.label, avgCount[Counter.FB_BINDS.ordinal()]));
        double hit = avgCount[Counter.MESH_HIT.ordinal()];
        double miss = avgCount[Counter.MESH_MISS.ordinal()];
        // With no hits or misses in the window, the rate shows 100% rather than dividing by zero.
        // Otherwise, 45 hits and 5 misses give 90%.
        double rate = hit + miss > 0.001 ? hit / (hit + miss) * 100.0 : 100.0;
        lines.add(String.format("§7mesh cache: %s%.0f%%§7 de hits (%.1f hit / %.1f miss)",
                rate > 90 ? "§a" : rate > 50 ? "§e" : "§c", rate, hit, miss));
        double rHit = avgCount[Counter.RAY_HIT.ordinal()];
        double rMiss = avgCount[Counter.RAY_MISS.ordinal()];
        double rRate = rHit + rMiss > 0.001 ? rHit / (rHit + rMiss) * 100.0 : 100.0;
        // Raycast misses are shown under the word clip.
        lines.add(String.format("§7raycast cache: %s%.0f%%§7 de hits (%.1f hit / %.1f clip)",
                rRate > 90 ? "§a" : rRate > 50 ? "§e" : "§c", rRate, rHit, rMiss));

        int y = y0;
        for (String l : lines) {
            if (!l.isEmpty()) gg.drawString(mc.font, l, x, y, 0xFFFFFF, true);
            // Empty strings are not drawn and only advance 4 pixels, giving a small gap instead of
            // a full 10-pixel line.
            y += l.isEmpty() ? lh - 6 : lh;
        }
    }
}
