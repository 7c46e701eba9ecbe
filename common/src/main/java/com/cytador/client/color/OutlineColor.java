/*
 * Chooses the RGB outline colour for an item under the configured colour mode. Baked models and
 * custom-rendered items take separate entry points, and custom-rendered items fall back to the
 * manual colour when no chameleon colour exists. Both paths then run the durability warning pulse
 * and HitFlash.apply, in that order.
 */
package com.cytador.client.color;

import com.cytador.client.OutlineConfig;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemStack;

public final class OutlineColor {

    private OutlineColor() {}

    private static final float CRITICAL = 0.20f;

    private static final float PULSE_MS = 900f;

    public static float[] forItem(ItemStack stack, List<BakedQuad> quads) {
        // Any mode other than CHAMELEON or RARITY uses the manual config colour.
        float[] base = switch (OutlineConfig.colorMode) {
            case CHAMELEON -> ChameleonColor.forModel(quads);
            case RARITY -> TierResolver.colorFor(stack);
            default -> manual();
        };
        return HitFlash.apply(alert(stack, base));
    }

    /**
     * When at most 20% durability remains, the colour pulses toward pure red with a 900 ms period.
     * For example, max 100 and damage 85 give a remaining value of 0.15, so the pulse starts. A
     * new array is returned, so base is never changed.
     */
    private static float[] alert(ItemStack stack, float[] base) {
        if (!OutlineConfig.durabilityWarning) return base;
        if (!stack.isDamageableItem()) return base;
        int max = stack.getMaxDamage();
        if (max <= 0) return base;
        float remaining = 1f - (float) stack.getDamageValue() / (float) max;
        if (remaining > CRITICAL) return base;
        float phase = (System.currentTimeMillis() % (long) PULSE_MS) / PULSE_MS;
        // Cosine easing: k is 0 at phase 0, 1 at phase 0.5 (450 ms), when the colour is exactly
        // (1, 0, 0), and back to 0 at the end of the period.
        float k = 0.5f - 0.5f * (float) Math.cos(2 * Math.PI * phase);
        return new float[]{
                base[0] + (1f - base[0]) * k,
                base[1] * (1f - k),
                base[2] * (1f - k)
        };
    }

    public static float[] forBewlr(ItemStack stack) {
        float[] base;
        switch (OutlineConfig.colorMode) {
            case CHAMELEON -> {
                float[] cham = ChameleonColor.forBewlrItem(stack.getItem());
                // forBewlrItem returns null when no sprite or texture was recorded or sampling
                // failed.
                base = cham != null ? cham : manual();
            }
            case RARITY -> base = TierResolver.colorFor(stack);
            default -> base = manual();
        }
        return HitFlash.apply(alert(stack, base));
    }

    /**
     * A fresh array on every call, built from the live config values.
     */
    private static float[] manual() {
        return new float[]{OutlineConfig.colorR, OutlineConfig.colorG, OutlineConfig.colorB};
    }
}
