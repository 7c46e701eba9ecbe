/*
 * Each call writes the enchantment glint strength and scroll speed into the game render state's
 * options. When vibrant glint is on and the pulse amplitude is positive, strength is the options
 * value modulated by a sine of wall-clock time. Otherwise the base strength is written back once.
 * Scroll speed is the options value times the configured factor, or times 1 when vibrant glint is
 * off. Each call sets only the value for one moment, so the effect needs repeated calls.
 */
package com.cytador.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.util.Util;

public final class GlintPulse {
    private GlintPulse() {}

    private static final float FREQ = 4.0f;
    /**
     * Records whether the last call wrote a pulsed value, so the base strength is restored only
     * once after the pulse stops.
     */
    private static boolean active = false;

    public static void apply() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.options == null) {
            return;
        }
        rbAppliqueDefilement(mc);
        double base;
        try {
            base = mc.options.glintStrength().get();
        } catch (Throwable t) {
            return;
        }
        float amp = OutlineConfig.glintPulse;
        if (!OutlineConfig.vibrantGlint || amp <= 0f) {
            if (active) {
                rbSetGlintAlpha(base);
                active = false;
            }
            return;
        }
        double t = Util.getMillis() / 1000.0;
        // The multiplier 1 - amp + amp·sin runs from 1 - 2·amp to 1; with amp 0.25 it swings
        // between 0.5 and 1.0, with a period of 2π/4 ≈ 1.57 s.
        double phase = (t * FREQ) % (Math.PI * 2);
        rbSetGlintAlpha(base * (1.0 - amp + amp * Math.sin(phase)));
        active = true;
    }

    private static void rbSetGlintAlpha(double alpha) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.gameRenderer == null) {
            return;
        }
        OptionsRenderState rbOpt =
                mc.gameRenderer.gameRenderState().optionsRenderState;
        rbOpt.glintStrength = alpha;
    }

    /**
     * Vitesse de défilement du glint : la vitesse vanille multipliée par notre
     * facteur quand le glint du mod est actif.
     */
    private static void rbAppliqueDefilement(Minecraft mc) {
        if (mc.gameRenderer == null) {
            return;
        }
        double vanille;
        try {
            vanille = mc.options.glintSpeed().get();
        } catch (Throwable t) {
            return;
        }
        // A factor of 1 when vibrant glint is off puts the speed back to the options value.
        float facteur = OutlineConfig.vibrantGlint ? OutlineConfig.glintScroll : 1.0f;
        mc.gameRenderer.gameRenderState().optionsRenderState.glintSpeed = vanille * facteur;
    }
}
