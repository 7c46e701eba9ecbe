package com.cytador.client.compat;

import com.cytador.CytaDor;
import com.cytador.client.PerfProbe;
import com.cytador.platform.PlatformHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.class_759;

/**
 * Compat Punchy — reached solely via reflection.
 *
 * <p>Re-invokes punchy's {@code PunchyArmRenderer.renderFirstPerson(HandRenderer,
 * LocalPlayer, partialTick, pose, bufferSource, light)} into a buffer of our
 * choice, checks whether punchy is enabled in its config, and reads the
 * world-space held-item pivot punchy publishes per arm.
 */
public final class PunchyCompat {

    private PunchyCompat() {}

    /**
     * Tri-state: null means the platform has not been asked yet.
     */
    private static Boolean loaded;

    /** Is the Punchy mod present (checked once, then cached). */
    public static boolean isLoaded() {
        if (loaded == null) {
            loaded = PlatformHelper.isModLoaded("punchy");
            CytaDor.LOGGER.info("AS-Outline: Punchy détecté = {}", loaded);
        }
        return loaded;
    }

    // ── Reflection on punchy's first-person arm renderer ─────────────────────

    private static Method renderFirstPerson;
    private static Method isModEnabled;
    private static boolean resolved;

    private static void resolve() {
        if (resolved) return;
        // Set first, so resolution is attempted at most once per run even if it fails.
        resolved = true;
        if (!isLoaded()) return;
        try {
            Class<?> armRenderer =
                Class.forName("punchy.client.render.PunchyArmRenderer");
            // getDeclaredMethod finds only methods declared on this class, and every parameter
            // type must match exactly.
            renderFirstPerson = armRenderer.getDeclaredMethod("renderFirstPerson",
                class_759.class, class_746.class, float.class,
                class_4587.class, class_4597.class, int.class);
            // The method may not be public — make it callable regardless.
            renderFirstPerson.setAccessible(true);

            Class<?> config = Class.forName("punchy.config.PunchyConfig");
            isModEnabled = config.getDeclaredMethod("isModEnabled");
            isModEnabled.setAccessible(true);

            CytaDor.LOGGER.info("AS-Outline: Punchy integration prête (renderFirstPerson + isModEnabled résolus)");
        } catch (Throwable t) {
            // Both are cleared together, so a partial resolution never leaves one usable. isActive
            // requires both to be present.
            renderFirstPerson = null;
            isModEnabled = null;
            // Punchy present but reflection failed → integration disabled.
            // Report visibly.
            CytaDor.LOGGER.warn("AS-Outline: Punchy présent mais réflexion échouée ({}) → intégration désactivée", t.toString());
        }
    }

    /** Is punchy really active (mod + isModEnabled)? */
    public static boolean isActive() {
        if (!isLoaded()) return false;
        resolve();
        if (renderFirstPerson == null || isModEnabled == null) return false;
        long now = System.nanoTime();
        // Same 50 ms throttle as IrisCompat, using separate fields. The stamp is set before the
        // call, so failures are cached too.
        if (now - activeStamp < CACHE_TTL_NANOS) return activeCached;
        activeStamp = now;
        try {
            // A null or non-Boolean return counts as disabled.
            activeCached = Boolean.TRUE.equals(isModEnabled.invoke(null));
        } catch (Throwable t) {
            activeCached = false;
        }
        return activeCached;
    }

    private static final long CACHE_TTL_NANOS = 50_000_000L; // 50 ms
    private static long activeStamp = 0L;
    private static boolean activeCached = false;

    // ── Punchy's held-item pivot in world space ──────────────────────────────
    //
    // Punchy keeps a static map {@code InHandBlockEntityRenderer.HELD_PIVOT_WORLD}
    // holding, per arm, the world-space pivot of the held item. It is read here
    // by reflection.

    private static Field heldPivotField;
    private static boolean pivotResolved;

    /**
     * World-space held-item pivot punchy publishes for the given arm — or
     * {@code null} if punchy isn't loaded, the field can't be resolved, or the
     * map has no entry for that arm.
     */
    public static class_243 heldPivotWorld(class_1306 arm) {
        if (!isLoaded() || arm == null) return null;
        // Marked resolved before trying, so a missing field is looked up only once and then always
        // yields null.
        if (!pivotResolved) {
            pivotResolved = true;
            try {
                Class<?> inHand = Class.forName("punchy.client.render.InHandBlockEntityRenderer");
                heldPivotField = inHand.getDeclaredField("HELD_PIVOT_WORLD");
                heldPivotField.setAccessible(true);
                CytaDor.LOGGER.info("AS-Outline: Punchy HELD_PIVOT_WORLD résolu (runes suivront le pivot natif)");
            } catch (Throwable t) {
                heldPivotField = null;
                CytaDor.LOGGER.warn("AS-Outline: Punchy HELD_PIVOT_WORLD introuvable ({}) → runes en repli", t.toString());
            }
        }
        if (heldPivotField == null) return null;
        try {
            // A null receiver is used because the field is static.
            Object map = heldPivotField.get(null); // static map keyed by arm
            if (!(map instanceof Map<?, ?> m)) return null;
            Object v = m.get(arm);
            if (!(v instanceof class_243 vec)) return null;
            return vec;
        } catch (Throwable e) {
            return null;
        }
    }

    // Pivots captured by us per arm, with the capture time.
    private static volatile class_243 ourPivotLeft, ourPivotRight;
    /**
     * The three volatile fields are written one after another, not atomically, so a reader may
     * pair one arm from a new capture with the other arm from an older one.
     */
    private static volatile long ourPivotNanos;

    /** Takes the two pivots of the current frame (raw punchy state). */
    public static void captureOurPivot() {
        ourPivotLeft  = heldPivotWorld(class_1306.field_6182);
        ourPivotRight = heldPivotWorld(class_1306.field_6183);
        ourPivotNanos = System.nanoTime();
    }

    /**
     * Punchy's pivot for the given arm: our captured pivot if captured within
     * the last 200 ms and present, else the live field.
     */
    public static class_243 ourHeldPivot(class_1306 arm) {
        if (arm == null) return null;
        // 200_000_000 ns is 200 ms. Before any capture the stamp is 0, which normally puts it
        // outside the window, so the live field is used.
        if (System.nanoTime() - ourPivotNanos > 200_000_000L) {
            return heldPivotWorld(arm);
        }
        // Any arm other than field_6182 reads the right-hand capture.
        var ours = (arm == class_1306.field_6182) ? ourPivotLeft : ourPivotRight;
        return ours != null ? ours : heldPivotWorld(arm);
    }

    // ── Calling punchy (re-invoke) ───────────────────────────────────────────

    /**
     * Re-invokes punchy's {@code PunchyArmRenderer.renderFirstPerson(handRenderer,
     * player, partialTicks, pose, buffer, light)} with the given pose stack and
     * buffer. Timed under PerfProbe slot {@code PUNCHY}.
     */
    public static void renderFirstPerson(class_759 handRenderer, class_746 player,
                                         float partialTicks, class_4587 poseStack,
                                         class_4597 buffer, int light) {
        // This method is set only by resolve(). Until isActive or resolve has run, the call does
        // nothing.
        if (renderFirstPerson == null) return;
        long rbT0 = PerfProbe.start();
        try {
            renderFirstPerson.invoke(null, handRenderer, player, partialTicks,
                poseStack, buffer, light);
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: Punchy renderFirstPerson re-invoke échoué: {}", t.toString());
        } finally {
            // Runs in finally, so the probe slot is closed even when the invoke fails.
            PerfProbe.end(PerfProbe.Slot.PUNCHY, rbT0);
        }
    }

}
