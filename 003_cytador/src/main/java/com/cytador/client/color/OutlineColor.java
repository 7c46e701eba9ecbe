package com.cytador.client.color;

import com.cytador.client.OutlineConfig;

import net.minecraft.class_1087;
import net.minecraft.class_1799;

/**
 * Chooses the outline color for an item from the configured color mode, then
 * applies the durability alert and the hit flash.
 */
public final class OutlineColor {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private OutlineColor() {}

    /** Durability alert: at or below 20 % remaining durability the outline
     *  pulses toward red with a 900 ms period. */
    private static final float CRITICAL = 0.20f;
    private static final float PULSE_MS = 900f;

    /** Color for a held/dropped item from the chosen color mode.
     *  The {@code model} arg is only used in chameleon mode. */
    public static float[] forItem(class_1799 stack, class_1087 model) {
        float[] base = switch (OutlineConfig.colorMode) {
                case CHAMELEON -> ChameleonColor.forModel(model);
                case RARITY    -> TierResolver.colorFor(stack);
                default        -> manual();
        };
        // The alert is applied first, so the hit flash blends over the red pulse.
        return HitFlash.apply(alert(stack, base));
    }

    /** Durability alert — see field doc on {@link #CRITICAL}. */
    private static float[] alert(class_1799 stack, float[] base) {
        if (!OutlineConfig.durabilityWarning) return base;
        if (!stack.method_7963()) return base;
        int max = stack.method_7936();
        // Guards the division below against zero.
        if (max <= 0) return base;
        // e.g. max 250 and method_7919 of 210 give remaining 0.16, which is at or below 0.20 and
        // so alerts.
        float remaining = 1f - (float) stack.method_7919() / max;
        if (remaining > CRITICAL) return base;
        // Red pulse: phase 0..1 from current ms, full red at peak.
        float phase = (System.currentTimeMillis() % (long) PULSE_MS) / PULSE_MS;
        float k = 0.5f - 0.5f * (float) Math.cos(2 * Math.PI * phase);
        return new float[]{
                base[0] + (1f - base[0]) * k,
                base[1] * (1f - k),
                base[2] * (1f - k),
        };
    }

    /** Counterpart of {@link #forItem} for items without a model sprite: chameleon
     *  mode samples the texture recorded by {@link ChameleonColor#recordBewlrTexture},
     *  falling back to the manual color if none is known. */
    public static float[] forBewlr(class_1799 stack) {
        float[] base = switch (OutlineConfig.colorMode) {
                case RARITY -> TierResolver.colorFor(stack);
                case CHAMELEON -> {
                    float[] cham = ChameleonColor.forBewlrItem(stack.method_7909());
                    // forBewlrItem returns null when no texture is recorded or it cannot be
                    // sampled.
                    yield cham != null ? cham : manual();
                }
                default -> manual();
        };
        return HitFlash.apply(alert(stack, base));
    }

    private static float[] manual() {
        // A new array on each call, so config changes apply at once and callers may not share it.
        return new float[]{OutlineConfig.colorR, OutlineConfig.colorG, OutlineConfig.colorB};
    }
}
