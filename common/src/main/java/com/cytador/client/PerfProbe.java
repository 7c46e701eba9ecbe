package com.cytador.client;

import com.cytador.client.compat.IrisCompat;
import com.cytador.client.debug.OutlineDebug;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Mesure simple du cout CPU de chaque etape du rendu du contour.
 *
 * PerfProbe chronometre chaque etape sur l'horloge mur (System.nanoTime),
 * accumule les temps et les compteurs de charge par frame, publie des
 * moyennes sur une fenetre de {@value #WINDOW} frames et les affiche dans un HUD.
 *
 * Tous les appels sont gardes par {@link #enabled} et ne font rien hors perf.
 * Les labels imbriques (indentes de deux espaces) sont affiches mais exclus du
 * total : ils vivent a l'interieur d'une autre etape.
 */
public final class PerfProbe {

    /** Active ou desactive les sondes. */
    public static volatile boolean enabled = false;

    /** Les etapes chronometrees, dans l'ordre d'affichage. */
    public enum Slot {
        /** flush de la passe qui construit le masque joueur */
        CAPTURE("masque joueur (flush)"),

        /** le rendu complet de l'effet composite — total englobant */
        COMPOSITE("composite (total)"),

        // --- enfants du composite (affiches indentes, hors total) ---
        /** passe des corps de mobs */
        MOB_BODIES("  corps de mobs"),
        /** flush de la passe de silhouette */
        SILHOUETTE("  silhouette (flushGroup)"),
        /** preparation de la profondeur des items */
        ITEM_DEPTH("  profondeur items"),
        /** masque de spawn dans le BEWLR */
        SPAWN_MASK("  spawn mask BEWLR"),
        /** les passes du ring */
        RING("  passes de ring"),

        /** prelevement du masque joueur par le bras */
        PUNCHY("prelevement du bras"),

        /** le rendu complet du glow des runes */
        GLOW("glow des runes"),

        // --- enfant du glow (affiche indente, hors total) ---
        /** le flou seul (2 passes) */
        GLOW_BLUR("  dont flou (2 passes)");

        /**
         * Slots whose label starts with two spaces are children: shown in the HUD but left out of
         * the total, because their time is already inside COMPOSITE or GLOW.
         */
        final String label;
        Slot(String label) { this.label = label; }

        /** Les enfants (indentes) sont affiches mais exclus du total. */
        boolean isChild() { return label.startsWith("  "); }
    }

    /**
     * Compteurs de charge. Pas des temps : des quantites par frame.
     */
    public enum Counter {
        /** Passes de rendu ouvertes par notre effet. */
        FB_BINDS("passes de rendu ouvertes"),
        /** Draw calls poses par nos passes. */
        DRAWS("draws"),
        /** Items du monde en silhouette pour la frame. */
        WORLD_ITEMS("items monde"),
        /** Items de la main en silhouette pour la frame. */
        FP_ITEMS("items main"),
        /** Corps de mobs rendus en silhouette pour la frame. */
        MOBS("corps de mobs"),
        /** Sommets emis sur la passe silhouette. */
        VERTS("sommets emis"),
        /** Cache de mesh d'item : hits/miss. */
        MESH_HIT("mesh cache: hits"),
        MESH_MISS("mesh cache: miss"),
        /** Cache de raycast : hits/miss. */
        RAY_HIT("raycast cache: hits"),
        RAY_MISS("raycast cache: miss");

        final String label;
        Counter(String label) { this.label = label; }
    }

    /**
     * Every array below is indexed by enum ordinal and sized from the enum. Adding or reordering
     * constants changes both the indices and the HUD order. The arrays are not synchronized, so
     * all calls must come from a single thread.
     */
    private static final int NS = Slot.values().length;
    private static final int NC = Counter.values().length;
    /**
     * Published averages cover this many frames; a change here changes how often the HUD values
     * refresh.
     */
    private static final int WINDOW = 60;

    // accumulation sur la frame en cours
    private static final long[] frameNanos = new long[NS];
    private static final int[] frameCalls = new int[NS];
    private static final long[] frameCount = new long[NC];

    // accumulation sur la fenetre
    private static final long[] winNanos = new long[NS];
    private static final int[] winCalls = new int[NS];
    private static final long[] winMax = new long[NS];
    private static final long[] winCount = new long[NC];
    private static long winFrameNanos = 0;
    private static long winFrameMax = 0;

    // moyennes publiees depuis la derniere fenetre terminee
    private static final double[] avgMicros = new double[NS];
    private static final double[] avgCalls = new double[NS];
    private static final double[] maxMicros = new double[NS];
    private static final double[] avgCount = new double[NC];
    private static double avgFrameMs = 0;
    private static double maxFrameMs = 0;
    /**
     * Frames accumulated in the current window; it returns to 0 each time averages are published.
     */
    private static int frames = 0;
    /**
     * A value of 0 means no previous frame, so the next endFrame records no frame time.
     */
    private static long lastFrameStamp = 0;

    private PerfProbe() {}

    /** Debut d'une etape : 0 hors perf, sinon l'horloge mur. */
    public static long start() {
        // 0 is the "not timing" sentinel that end() checks.
        return enabled ? System.nanoTime() : 0L;
    }

    /** Cloture une etape ouverte par {@link #start} ; sans effet si {@code t0} est 0 (sondes desactivees au start). */
    public static void end(Slot slot, long t0) {
        // The t0 == 0 check covers probes enabled between start and end; without it, nanoTime - 0
        // would add an enormous duration. It also drops the 0 that nested debutComposite calls
        // return.
        if (!enabled || t0 == 0L) return;
        int i = slot.ordinal();
        frameNanos[i] += System.nanoTime() - t0;
        frameCalls[i]++;
    }

    // Profondeur d'imbrication du composite : seul l'appel externe est
    // chronometre, pour ne pas compter deux fois un composite imbrique.
    private static int rbProfondeurComposite = 0;

    /** Ouvre le chrono composite seulement au niveau externe. */
    public static long debutComposite() {
        // Depth is counted even while probes are off, so each debutComposite must be paired with
        // finComposite. An unpaired open leaves depth above 1, and COMPOSITE is then never timed
        // again.
        rbProfondeurComposite++;
        return rbProfondeurComposite == 1 ? start() : 0L;
    }

    /** Ferme le composite : referme le chrono externe et descend d'un cran. */
    public static void finComposite(long t0) {
        // Clamped at 0 so a stray close cannot push the depth negative and break the next outer
        // open.
        if (rbProfondeurComposite > 0) rbProfondeurComposite--;
        end(Slot.COMPOSITE, t0);
    }

    /** Ajoute {@code n} a un compteur ; sans effet hors perf. */
    public static void add(Counter c, long n) {
        if (enabled) frameCount[c.ordinal()] += n;
    }

    /** Incremente un compteur ; sans effet hors perf. */
    public static void inc(Counter c) {
        if (enabled) frameCount[c.ordinal()]++;
    }

    /** Compte une passe de rendu ouverte par notre effet. */
    public static void countFbBind() {
        inc(Counter.FB_BINDS);
    }

    /** Compte un draw call pose par nos passes. */
    public static void countDraw() {
        inc(Counter.DRAWS);
    }

    /**
     * Cloture la frame : verse les accumulations dans la fenetre et publie les
     * moyennes toutes les {@value #WINDOW} frames. A appeler une fois par frame.
     * Le temps de frame est mesure entre deux appels successifs.
     */
    public static void endFrame() {
        // While disabled nothing is flushed, so the window sums from before disabling carry over
        // when probes are turned back on.
        if (!enabled) return;

        long now = System.nanoTime();
        if (lastFrameStamp != 0) {
            long dt = now - lastFrameStamp;
            // Skips the first frame after a reset and any gap of 1 s or more, so a pause does not
            // swamp the frame-time average.
            if (dt > 0 && dt < 1_000_000_000L) { // ignore la premiere frame / les freezes absurdes
                winFrameNanos += dt;
                if (dt > winFrameMax) winFrameMax = dt;
            }
        }
        lastFrameStamp = now;

        for (int i = 0; i < NS; i++) {
            winNanos[i] += frameNanos[i];
            winCalls[i] += frameCalls[i];
            // The max is the largest per-frame total for the slot, not the longest single call.
            if (frameNanos[i] > winMax[i]) winMax[i] = frameNanos[i];
            frameNanos[i] = 0;
            frameCalls[i] = 0;
        }
        for (int i = 0; i < NC; i++) {
            winCount[i] += frameCount[i];
            frameCount[i] = 0;
        }

        // Averages are published once per WINDOW frames. Example: 3,000,000 ns accumulated over 60
        // frames gives 50.0 us per frame.
        if (++frames >= WINDOW) {
            for (int i = 0; i < NS; i++) {
                avgMicros[i] = winNanos[i] / 1000.0 / frames;
                avgCalls[i] = (double) winCalls[i] / frames;
                maxMicros[i] = winMax[i] / 1000.0;
                winNanos[i] = 0;
                winCalls[i] = 0;
                winMax[i] = 0;
            }
            for (int i = 0; i < NC; i++) {
                avgCount[i] = (double) winCount[i] / frames;
                winCount[i] = 0;
            }
            // Example: 1,000,000,000 ns over 60 frames gives 16.67 ms.
            avgFrameMs = winFrameNanos / 1e6 / frames;
            maxFrameMs = winFrameMax / 1e6;
            winFrameNanos = 0;
            winFrameMax = 0;
            frames = 0;
        }
    }

    /** Remet toutes les accumulations a zero. */
    public static void reset() {
        // Published averages are cleared too, so the HUD shows zeros until a full window has
        // completed.
        for (int i = 0; i < NS; i++) {
            frameNanos[i] = 0; frameCalls[i] = 0;
            winNanos[i] = 0; winCalls[i] = 0; winMax[i] = 0;
            avgMicros[i] = 0; avgCalls[i] = 0; maxMicros[i] = 0;
        }
        for (int i = 0; i < NC; i++) {
            frameCount[i] = 0; winCount[i] = 0; avgCount[i] = 0;
        }
        winFrameNanos = 0; winFrameMax = 0;
        avgFrameMs = 0; maxFrameMs = 0;
        frames = 0; lastFrameStamp = 0;
    }

    /** Total d'une frame : somme des etapes de premier niveau (les enfants vivent dans le composite). */
    private static double totalMicros() {
        double t = 0;
        // Only top-level slots are summed; adding the indented children would count their time
        // twice.
        for (Slot s : Slot.values()) if (!s.isChild()) t += avgMicros[s.ordinal()];
        return t;
    }

    /** Dessine le HUD de perf. */
    public static void render(GuiGraphicsExtractor g) {
        if (OutlineDebug.enabled) {
            OutlineDebug.bump("D.perf.render." + (enabled ? "actif" : "eteint"));
        }
        if (!enabled) return;

        Minecraft mc = Minecraft.getInstance();
        List<String> lines = new ArrayList<>();

        double total = totalMicros();
        double frameUs = avgFrameMs * 1000.0;
        // Returns 0 until the first window is published, which avoids dividing by zero. Example:
        // 800 us in a 16,667 us frame is 4.8%.
        double sharePct = frameUs > 1.0 ? (total / frameUs) * 100.0 : 0.0;
        // Example: 16.67 ms gives 60 FPS.
        double fps = avgFrameMs > 0.001 ? 1000.0 / avgFrameMs : 0.0;

        lines.add("§dAS-Outline perf§r §7(moy/frame sur " + WINDOW + " frames)");
        boolean shaders = IrisCompat.isShaderPackActive();
        boolean deferred = IrisCompat.useDeferredOutline();
        lines.add(String.format("§7mode: %s · %s · flatcache %s · mobocc %s",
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
            // Minecraft colour codes by cost: above 300 us red, above 120 gold, above 40 yellow,
            // otherwise green.
            String colour = us > 300 ? "§c" : us > 120 ? "§6" : us > 40 ? "§e" : "§a";
            lines.add(String.format("%s%-26s %7.1f us  §7max %6.1f  x%.1f",
                    colour, s.label, us, maxMicros[i], avgCalls[i]));
        }
        lines.add(String.format("§f%-26s %7.1f us  §7= %.1f%% de la frame", "TOTAL", total, sharePct));
        lines.add("");

        // Charge de la frame.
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
        // With no lookups the rate shows 100% instead of 0/0. Example: 45 hits and 5 misses give
        // 90%, which is yellow because the green threshold is strictly above 90.
        double rate = (hit + miss) > 0.001 ? (hit / (hit + miss)) * 100.0 : 100.0;
        lines.add(String.format("§7mesh cache: %s%.0f%%§7 de hits (%.1f hit / %.1f miss)",
                rate > 90 ? "§a" : rate > 50 ? "§e" : "§c", rate, hit, miss));
        double rHit = avgCount[Counter.RAY_HIT.ordinal()];
        double rMiss = avgCount[Counter.RAY_MISS.ordinal()];
        double rRate = (rHit + rMiss) > 0.001 ? (rHit / (rHit + rMiss)) * 100.0 : 100.0;
        lines.add(String.format("§7raycast cache: %s%.0f%%§7 de hits (%.1f hit / %.1f clip)",
                rRate > 90 ? "§a" : rRate > 50 ? "§e" : "§c", rRate, rHit, rMiss));

        int y = 4;
        for (String l : lines) {
            if (!l.isEmpty()) g.text(mc.font, l, 4, y, 0xFFFFFFFF, true);
            // Empty strings are never drawn and only add a 4 px gap; text lines advance 10 px.
            y += l.isEmpty() ? 4 : 10;
        }
    }
}
