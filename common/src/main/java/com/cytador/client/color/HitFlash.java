package com.cytador.client.color;

import com.cytador.client.HandRenderPass;
import com.cytador.client.OutlineConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/**
 * 1-second hit flash: the outline colour pulses toward green, optionally with a sound.
 *
 * {@link #trigger} starts the flash window; {@link #apply} tints colors only while
 * the window is open. Timing is wall-clock.
 */
public final class HitFlash {

    private HitFlash() {}

    private static final long DURATION_MS = 1000L;
    private static final float PULSES = 1.0f;

    /** Absolute wall-clock deadline (ms) the flash stays "on" until. */
    private static long flashUntil = 0L;

    /** (Re)starts the flash window. No-op when the feature is off. */
    public static void trigger() {
        if (!OutlineConfig.hitFlash) return;
        // A retrigger restarts the full second from now rather than adding to the time left.
        flashUntil = System.currentTimeMillis() + DURATION_MS;
        if (OutlineConfig.hitFlashSound) {
            Minecraft mc = Minecraft.getInstance();
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ARROW_HIT_PLAYER, 1.0f));
        }
    }

    /** Blend {@code base} toward green during the ON window; identity otherwise.
     *  No-op outside a hand render pass. */
    public static float[] apply(float[] base) {
        if (!OutlineConfig.hitFlash) return base;
        // Outside a hand render pass the colour is never tinted, even inside the window.
        if (!HandRenderPass.active) return base;
        long now = System.currentTimeMillis();
        long left = flashUntil - now;
        if (left <= 0) return base;                       // flash window expired
        // Example: 250 ms after trigger, left is 750 and t is 0.25.
        float t = 1.0f - (left / (float) DURATION_MS);    // 0 at trigger → 1 at end

        // PULSES cosine pulses across the window.
        float k = 0.5f - 0.5f * (float) Math.cos(2.0 * Math.PI * PULSES * t);
        // Builds a new array; the incoming base is not modified.
        return new float[]{
            base[0] * (1f - k),
            base[1] + (1f - base[1]) * k,
            base[2] * (1f - k),
        };
    }
}
