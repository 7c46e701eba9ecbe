package com.cytador.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.CytaDor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Compatibility with <b>Punchy</b>: reflective access to its first-person arm renderer, its enabled
 * flag and its held-item pivot map.
 *
 * <p>All calls are REFLECTION-gated and no-ops when Punchy is absent, so there is no compile-time
 * coupling.</p>
 */
public final class PunchyCompat {
    /**
     * Null means ModList has not been checked yet; true and false are both cached.
     */
    private static Boolean loaded;
    private static boolean resolved;
    private static Method renderFirstPerson;   // punchy.client.render.PunchyArmRenderer.renderFirstPerson (static)
    private static Method isModEnabled;        // punchy.config.PunchyConfig.isModEnabled (static)
    private static boolean pivotResolved;
    private static Field heldPivotField;       // punchy.client.render.InHandBlockEntityRenderer.HELD_PIVOT_WORLD
    /**
     * Written by captureOurPivot and read by ourHeldPivot.
     */
    private static volatile Vec3 ourPivotLeft;
    private static volatile Vec3 ourPivotRight;
    private static volatile long ourPivotNanos;

    private PunchyCompat() {}

    /** True when the Punchy mod is loaded ({@code ModList} check, cached). */
    public static boolean isLoaded() {
        if (loaded == null) {
            ModList ml = ModList.get();
            // A null ModList counts as not loaded, and that false is cached for every later call.
            loaded = ml != null && ml.isLoaded("punchy");
            CytaDor.LOGGER.info("AS-Outline: Punchy détecté = {}", loaded);
        }
        return loaded;
    }

    private static void resolve() {
        if (resolved) return;
        // Marked resolved before trying, so a failed lookup is not repeated.
        resolved = true;
        if (!isLoaded()) return;
        try {
            Class<?> armRenderer = Class.forName("punchy.client.render.PunchyArmRenderer");
            // The parameter types must match Punchy's declaration exactly. Any mismatch throws and
            // disarms the integration.
            renderFirstPerson = armRenderer.getDeclaredMethod("renderFirstPerson",
                    ItemInHandRenderer.class, LocalPlayer.class, float.class,
                    PoseStack.class, MultiBufferSource.class, int.class);
            renderFirstPerson.setAccessible(true);
            Class<?> config = Class.forName("punchy.config.PunchyConfig");
            isModEnabled = config.getDeclaredMethod("isModEnabled");
            isModEnabled.setAccessible(true);
            CytaDor.LOGGER.info("AS-Outline: Punchy integration prête (renderFirstPerson + isModEnabled résolus)");
        } catch (Throwable t) {
            // Missing/renamed API → disarm the integration.
            renderFirstPerson = null;
            isModEnabled = null;
            CytaDor.LOGGER.warn("AS-Outline: Punchy présent mais réflexion échouée ({}) → intégration désactivée", t.toString());
        }
    }

    /** True when Punchy is loaded, its methods resolved, and its {@code isModEnabled()} returns true. */
    public static boolean isActive() {
        if (!isLoaded()) return false;
        resolve();
        if (renderFirstPerson == null || isModEnabled == null) return false;
        try {
            // Boolean.TRUE.equals turns a null or non-Boolean return into false.
            return Boolean.TRUE.equals(isModEnabled.invoke(null));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Punchy's current world-space held pivot for the given arm, read from its static
     * {@code HELD_PIVOT_WORLD} map; null when unavailable.
     */
    public static Vec3 heldPivotWorld(HumanoidArm arm) {
        if (!isLoaded() || arm == null) return null;
        if (!pivotResolved) {
            // Resolved once and apart from resolve(), so the pivot can still be read if the method
            // lookup failed.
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
            Object map = heldPivotField.get(null);
            if (!(map instanceof Map<?, ?> pivots)) return null;
            // The map is keyed by HumanoidArm; a missing or non-Vec3 value gives null.
            Object value = pivots.get(arm);
            if (!(value instanceof Vec3 pivot)) return null;
            return pivot;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Snapshots both arms' held pivots with a timestamp. */
    public static void captureOurPivot() {
        ourPivotLeft = heldPivotWorld(HumanoidArm.LEFT);
        ourPivotRight = heldPivotWorld(HumanoidArm.RIGHT);
        // Taken after both reads; ourHeldPivot uses it for the 200 ms freshness check.
        ourPivotNanos = System.nanoTime();
    }

    /**
     * The snapshot pivot for the arm if it is at most 200 ms old and non-null, else the current
     * {@link #heldPivotWorld} value.
     */
    public static Vec3 ourHeldPivot(HumanoidArm arm) {
        if (arm == null) return null;
        // 200000000 ns is 200 ms. Before the first captureOurPivot the timestamp is 0, so the
        // difference is large and the live value is used.
        if (System.nanoTime() - ourPivotNanos > 200000000L) {
            return heldPivotWorld(arm);
        }
        Vec3 ours = arm == HumanoidArm.LEFT ? ourPivotLeft : ourPivotRight;
        // A null snapshot falls back to the live value instead of returning null.
        return ours != null ? ours : heldPivotWorld(arm);
    }

    /**
     * Invokes Punchy's first-person arm renderer with the given arguments; no-op when the method has not
     * been resolved.
     */
    public static void renderFirstPerson(ItemInHandRenderer handRenderer, LocalPlayer player, float partialTicks,
                                          PoseStack poseStack, MultiBufferSource buffer, int light) {
        // The method is set only by resolve(), which runs from isActive(). Without an earlier
        // isActive() call this does nothing.
        if (renderFirstPerson == null) return;
        try {
            renderFirstPerson.invoke(null, handRenderer, player, partialTicks, poseStack, buffer, light);
        } catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: Punchy renderFirstPerson re-invoke échoué: {}", t.toString());
        }
    }
}
