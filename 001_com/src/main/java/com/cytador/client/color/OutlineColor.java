package com.cytador.client.color;

import com.cytador.client.OutlineConfig;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

/**
 * Resolves the outline color for an item. The composition is:
 * palette/chameleon base → durability alert → hit-flash overlay (most visible last).
 */
public final class OutlineColor {

    private OutlineColor() {}

    /** Durability fraction below which the durability alert pulse kicks in (damage past 80%). */
    private static final float CRITICAL = 0.20f;
    /** Pulse period in ms. */
    private static final float PULSE_MS = 900.0f;

    /**
     * Full composition with the stack (palette/chameleon base + durability pulse + flash).
     */
    public static float[] forItem(net.minecraft.world.item.ItemStack stack, BakedModel model) {
        // Any mode other than CHAMELEON and RARITY uses the config colour.
        float[] base = switch (OutlineConfig.colorMode) {
            default -> manual();
            // Hue of the model's particle sprite.
            case CHAMELEON -> ChameleonColor.forModel(model);
            case RARITY -> TierResolver.colorFor(stack);
        };
        // The alert runs before the flash so the flash tint sits on top of the red pulse.
        return HitFlash.apply(alert(stack, base));
    }

    /**
     * Durability alert: past 80% damage the base fill pulses toward red. The flash inside
     * {@link HitFlash#apply} is applied afterwards and overlays it. No-op for undamageable stacks.
     */
    private static float[] alert(net.minecraft.world.item.ItemStack stack, float[] base) {
        if (!OutlineConfig.durabilityWarning) return base;
        if (!stack.isDamageableItem()) return base;
        int max = stack.getMaxDamage();
        // Guards the division below against a zero maximum.
        if (max <= 0) return base;
        float remaining = 1.0f - stack.getDamageValue() / (float) max; // 1 = new, 0 = broken
        // Example: max 250 and damage 200 gives remaining 0.20, which already pulses.
        if (remaining > CRITICAL) return base;                         // not critical yet
        // phase runs 0..1 over 900 ms. k is 0 at the start, 1 at 450 ms and back to 0, so the peak
        // colour is pure red (1, 0, 0).
        float phase = (System.currentTimeMillis() % (long) PULSE_MS) / PULSE_MS;
        float k = 0.5f - 0.5f * (float) Math.cos(2.0 * Math.PI * phase);
        // Returns a new array; base may be a cached array and is never written.
        return new float[]{
            base[0] + (1f - base[0]) * k,
            base[1] * (1f - k),
            base[2] * (1f - k),
        };
    }

    /**
     * Colour for an item rendered by a BEWLR, where no BakedModel is available:
     *  - CHAMELEON: colour from the recorded texture ({@link ChameleonColor#forBewlrItem}),
     *    else the config colour.
     *  - RARITY: tier lookup keyed on the stack.
     *  - otherwise: plain config colour.
     */
    public static float[] forBewlr(net.minecraft.world.item.ItemStack stack) {
        float[] base = switch (OutlineConfig.colorMode) {
            case CHAMELEON -> {
                float[] cham = ChameleonColor.forBewlrItem(stack.getItem());
                // A null chameleon result falls back to the config colour here. forItem instead
                // gets the pink FALLBACK.
                yield cham != null ? cham : manual();
            }
            case RARITY -> TierResolver.colorFor(stack);
            default -> manual();
        };
        return HitFlash.apply(alert(stack, base));
    }

    private static float[] manual() {
        return new float[]{OutlineConfig.colorR, OutlineConfig.colorG, OutlineConfig.colorB};
    }
}
