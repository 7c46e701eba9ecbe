package com.cytador.client.color;

import com.cytador.client.HandRenderPass;
import com.cytador.client.OutlineConfig;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/**
 * Hit feedback: a short pulse of the outline color after {@link #trigger}.
 *
 *  - Visual: blends the outline color toward green over {@link #DURATION_MS};
 *    the weight follows one cosine cycle (rises, then falls back).
 *  - Audio: optional UI sound, gated by
 *    {@link com.cytador.client.OutlineConfig#hitFlashSound}.
 */
public final class HitFlash {
    /**
     * Static state only; the class is never instantiated.
     */
    private HitFlash() {}

    /** Duration of the flash. */
    private static final long DURATION_MS = 1000L;
    /** Number of cosine cycles over the flash duration. */
    private static final float PULSES = 1.0f;

    /** ms epoch where the flash ends (0 = never). */
    private static long flashUntil = 0L;

    /** Arms the flash timer and, if enabled, plays the sound. */
    public static void trigger() {
        // When disabled, neither the timer nor the sound is armed.
        if (!OutlineConfig.hitFlash) return;
        // Retriggering restarts the full 1000 ms instead of extending the remaining time.
        flashUntil = System.currentTimeMillis() + DURATION_MS;
        if (OutlineConfig.hitFlashSound) {
            class_310 mc = class_310.method_1551();
            mc.method_1483().method_4873(class_1109.method_4758(class_3417.field_15224, 1.0f));
        }
    }

    /** Returns the color blended toward green while the flash is active during the
     *  hand render pass, else the input untouched. Returns a fresh array on flash. */
    public static float[] apply(float[] base) {
        if (!OutlineConfig.hitFlash) return base;
        // Outside the hand render pass the base color is returned even while the timer is running.
        if (!HandRenderPass.active) return base;
        long now = System.currentTimeMillis();
        long left = flashUntil - now;
        // Also covers the initial flashUntil of 0.
        if (left <= 0) return base;
        // e.g. left=750 gives t=0.25.
        float t = 1f - (left / (float) DURATION_MS);   // 0..1 progress through the flash
        // k is 0 at start and end and 1 at t=0.5; t=0.25 gives k=0.5.
        float k = 0.5f - 0.5f * (float) Math.cos(2 * Math.PI * PULSES * t);
        // At k=1 the result is (0,1,0). base needs at least three entries.
        return new float[]{
                base[0] * (1f - k),
                base[1] + (1f - base[1]) * k,
                base[2] * (1f - k)
        };
    }
}
