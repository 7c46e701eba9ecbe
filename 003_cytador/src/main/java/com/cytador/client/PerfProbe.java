package com.cytador.client;

import com.cytador.client.compat.IrisCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Perf diagnostic.
 *
 * <p>Measures in CPU nanoseconds around the instrumented spots, then averages over
 * {@value #WINDOW} frames. <b>Everything is guarded by {@link #enabled}</b>: when off
 * (the default state) an instrumentation point only costs a boolean read and no
 * call to {@link System#nanoTime()} is made.</p>
 */
public final class PerfProbe {

    /**
     * Volatile so a toggle from another thread is seen without locking; only this flag is
     * volatile, the accumulators are plain fields.
     */
    public static volatile boolean enabled = false;

    /**
     * Labels starting with two spaces mark detail slots, which isChild excludes from the total.
     */
    public enum Slot {
        CAPTURE("capture (passe monde)"),
        COMPOSITE("composite (total)"),
        /** Detail of COMPOSITE: mob bodies. */
        MOB_BODIES("  corps de mobs"),
        /** Detail of COMPOSITE: silhouette flush. */
        SILHOUETTE("  silhouette (flushGroup)"),
        /** Detail of COMPOSITE: item depth. */
        ITEM_DEPTH("  profondeur items"),
        /** Detail of COMPOSITE: BEWLR spawn mask. */
        SPAWN_MASK("  spawn mask BEWLR"),
        /** Detail of COMPOSITE: ring passes. */
        RING("  passes de ring"),
        PUNCHY("Punchy renderFirstPerson"),
        GLOW("glow des runes"),
        /**
         * Detail of GLOW, kept out of the total for the same reason.
         */
        GLOW_BLUR("  dont flou (2 passes)");

        final String label;
        Slot(String label) { this.label = label; }

        /** "  " prefixed = detail, excluded from the total. */
        boolean isChild() { return label.startsWith("  "); }
    }

    /** Secondary counters, averaged per frame alongside the timings. */
    public enum Counter {
        FB_BINDS("binds de framebuffer"),
        DRAWS("draws"),
        WORLD_ITEMS("items monde"),
        FP_ITEMS("items main"),
        MOBS("corps de mobs"),
        VERTS("sommets emis"),
        MESH_HIT("mesh cache: hits"),
        MESH_MISS("mesh cache: miss"),
        RAY_HIT("raycast cache: hits"),
        RAY_MISS("raycast cache: miss");

        final String label;
        Counter(String label) { this.label = label; }
    }

    /**
     * All arrays are indexed by ordinal, so adding an enum constant resizes them with no other
     * change.
     */
    private static final int NS = Slot.values().length;
    private static final int NC = Counter.values().length;
    private static final int WINDOW = 60;

    // Current frame in progress (nanoseconds accumulated since endFrame).
    private static final long[] frameNanos = new long[NS];
    private static final int[] frameCalls = new int[NS];
    private static final long[] frameCount = new long[NC];

    // Current window.
    private static final long[] winNanos = new long[NS];
    private static final int[] winCalls = new int[NS];
    private static final long[] winMax = new long[NS];
    private static final long[] winCount = new long[NC];

    // Inter-frame interval (wall clock), which also includes the time spent
    // outside the measured slots.
    private static long winFrameNanos = 0L;
    private static long winFrameMax = 0L;

    // Averages over the last completed window.
    private static final double[] avgMicros = new double[NS];
    private static final double[] avgCalls = new double[NS];
    private static final double[] maxMicros = new double[NS];
    private static final double[] avgCount = new double[NC];
    private static double avgFrameMs = 0.0;
    private static double maxFrameMs = 0.0;

    private static int frames = 0;
    private static long lastFrameStamp = 0L;

    private PerfProbe() {}

    /** Start of a measurement: 0L (no call to nanoTime) if disabled. */
    public static long start() { return enabled ? System.nanoTime() : 0L; }

    /** Closes a measurement opened with {@link #start()}. Does nothing if disabled. */
    public static void end(Slot slot, long t0) {
        // A start() taken while disabled returns 0L; it is dropped here even if the probe was
        // enabled since, which avoids adding a delta measured from zero.
        if (!enabled || t0 == 0L) return;
        int i = slot.ordinal();
        frameNanos[i] += System.nanoTime() - t0;
        frameCalls[i]++;
    }

    /**
     * n is not checked, so a negative value lowers the counter.
     */
    public static void add(Counter c, long n) {
        if (enabled) frameCount[c.ordinal()] += n;
    }

    public static void inc(Counter c) {
        if (enabled) frameCount[c.ordinal()]++;
    }

    public static void countFbBind() { inc(Counter.FB_BINDS); }

    public static void countDraw() { inc(Counter.DRAWS); }

    /** To be called once per frame. Closes the frame, accumulates, averages every {@value #WINDOW}. */
    public static void endFrame() {
        if (!enabled) return;
        long now = System.nanoTime();
        // The first endFrame after enabling or reset has no previous stamp, so it adds no
        // interval.
        if (lastFrameStamp != 0L) {
            long dt = now - lastFrameStamp;
            // Gaps of 1 s or more are not counted as a frame.
            if (dt > 0L && dt < 1_000_000_000L) {
                winFrameNanos += dt;
                if (dt > winFrameMax) winFrameMax = dt;
            }
        }
        lastFrameStamp = now;
        for (int i = 0; i < NS; i++) {
            winNanos[i] += frameNanos[i];
            winCalls[i] += frameCalls[i];
            // The max is the largest per-frame sum for the slot, not the longest single call.
            if (frameNanos[i] > winMax[i]) winMax[i] = frameNanos[i];
            frameNanos[i] = 0L;
            frameCalls[i] = 0;
        }
        for (int i = 0; i < NC; i++) {
            winCount[i] += frameCount[i];
            frameCount[i] = 0L;
        }
        // frames counts every endFrame call made while enabled, so a window spans 60 such calls.
        if (++frames >= WINDOW) {
            for (int i = 0; i < NS; i++) {
                // Example: 6,000,000 ns over 60 frames gives 100.0 us per frame.
                avgMicros[i] = winNanos[i] / 1e3 / frames;
                avgCalls[i] = winCalls[i] / (double) frames;
                maxMicros[i] = winMax[i] / 1e3;
                winNanos[i] = 0L;
                winCalls[i] = 0;
                winMax[i] = 0L;
            }
            for (int i = 0; i < NC; i++) {
                avgCount[i] = winCount[i] / (double) frames;
                winCount[i] = 0L;
            }
            // Example: 1.2 s of intervals over 60 frames gives 20.0 ms.
            avgFrameMs = winFrameNanos / 1e6 / frames;
            maxFrameMs = winFrameMax / 1e6;
            winFrameNanos = 0L;
            winFrameMax = 0L;
            // The averages from the finished window stay on display until the next window closes.
            frames = 0;
        }
    }

    /** Resets everything. */
    public static void reset() {
        for (int i = 0; i < NS; i++) {
            frameNanos[i] = 0L; frameCalls[i] = 0;
            winNanos[i] = 0L; winCalls[i] = 0; winMax[i] = 0L;
            avgMicros[i] = 0.0; avgCalls[i] = 0.0; maxMicros[i] = 0.0;
        }
        for (int i = 0; i < NC; i++) {
            frameCount[i] = 0L; winCount[i] = 0L; avgCount[i] = 0.0;
        }
        winFrameNanos = 0L; winFrameMax = 0L; avgFrameMs = 0.0; maxFrameMs = 0.0;
        frames = 0;
        // Cleared so the first interval after a reset is not measured against an old stamp.
        lastFrameStamp = 0L;
    }

    /**
     * Detail slots are skipped because their time is already inside COMPOSITE or GLOW; adding them
     * would count it twice.
     */
    private static double totalMicros() {
        double t = 0.0;
        for (Slot s : Slot.values()) {
            if (!s.isChild()) t += avgMicros[s.ordinal()];
        }
        return t;
    }

    // ── HUD ──

    /** Draws the diagnostic box if active, no-op otherwise. */
    public static void render(class_332 gg) {
        if (!enabled) return;
        class_310 mc = class_310.method_1551();
        List<String> lines = new ArrayList<>();

        double total = totalMicros();
        // Stays 0 until the first window closes; the guard on the next line keeps the share at 0
        // instead of dividing by zero.
        double frameUs = avgFrameMs * 1000.0;
        // Share of the wall-clock frame; not capped, it can exceed 100%.
        double sharePct = frameUs > 1.0 ? total / frameUs * 100.0 : 0.0;
        // FPS derived from the wall-clock frame time.
        double fps = avgFrameMs > 0.001 ? 1000.0 / avgFrameMs : 0.0;

        lines.add("§dAS-Outline perf§r §7(moy/frame sur " + WINDOW + " frames)");
        boolean shaders = IrisCompat.isShaderPackActive();
        boolean deferred = IrisCompat.useDeferredOutline();
        lines.add(String.format("§7mode: %s · %s · flatcache %s · mobocc %s",
                shaders ? "§bSHADERS§7" : "§fsans shaders§7",
                deferred ? "§edifféré§7" : "§ainline§7",
                DeferredSilhouette.flatCacheEnabled ? "on" : "§coff§7",
                OutlineConfig.mobBodyOcclusion ? "on" : "§coff§7"));
        lines.add(String.format("§ffra§7me §f%.2f ms§7 (%.0f FPS, pire %.1f ms)  ·  §dastoutline §f%.1f%%",
                avgFrameMs, fps, maxFrameMs, sharePct));
        lines.add("");

        for (Slot s : Slot.values()) {
            int i = s.ordinal();
            double us = avgMicros[i];
            // Thresholds are per-slot microseconds per frame: above 300 red, above 120 gold, above
            // 40 yellow, otherwise green.
            String colour = us > 300 ? "§c" : us > 120 ? "§6" : us > 40 ? "§e" : "§a";
            lines.add(String.format("%s%-26s %7.1f us  §7max %6.1f  x%.1f",
                    colour, s.label, us, maxMicros[i], avgCalls[i]));
        }
        lines.add(String.format("§f%-26s %7.1f us  §7= %.1f%% de la frame", "TOTAL", total, sharePct));
        lines.add("");
        lines.add(String.format("§7%s %.1f · %s %.1f · %s %.1f",
                Counter.WORLD_ITEMS.label, avgCount[Counter.WORLD_ITEMS.ordinal()],
                Counter.FP_ITEMS.label, avgCount[Counter.FP_ITEMS.ordinal()],
                Counter.MOBS.label, avgCount[Counter.MOBS.ordinal()]));
        lines.add(String.format("§7%s %.0f · %s %.1f · %s %.1f",
                Counter.VERTS.label, avgCount[Counter.VERTS.ordinal()],
                Counter.DRAWS.label, avgCount[Counter.DRAWS.ordinal()],
                Counter.FB_BINDS.label, avgCount[Counter.FB_BINDS.ordinal()]));
        double hit = avgCount[Counter.MESH_HIT.ordinal()];
        double miss = avgCount[Counter.MESH_MISS.ordinal()];
        // With no hits and no misses the rate shows 100%, not 0.
        double rate = hit + miss > 0.001 ? hit / (hit + miss) * 100.0 : 100.0;
        lines.add(String.format("§7mesh cache: %s%.0f%%§7 de hits (%.1f hit / %.1f miss)",
                rate > 90 ? "§a" : rate > 50 ? "§e" : "§c", rate, hit, miss));
        double rHit = avgCount[Counter.RAY_HIT.ordinal()];
        double rMiss = avgCount[Counter.RAY_MISS.ordinal()];
        double rRate = rHit + rMiss > 0.001 ? rHit / (rHit + rMiss) * 100.0 : 100.0;
        lines.add(String.format("§7raycast cache: %s%.0f%%§7 de hits (%.1f hit / %.1f clip)",
                rRate > 90 ? "§a" : rRate > 50 ? "§e" : "§c", rRate, rHit, rMiss));

        int y = 4;
        for (String l : lines) {
            // Empty strings only add spacing and are never drawn.
            if (!l.isEmpty()) gg.method_51433(mc.field_1772, l, 4, y, 0xFFFFFF, true);
            // Text lines advance 10 px, blank spacers 4 px.
            y += l.isEmpty() ? 4 : 10;
        }
    }
}
