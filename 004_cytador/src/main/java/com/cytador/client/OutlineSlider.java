/*
 * Adapts the vanilla slider, whose position runs from 0 to 1, to a real range from min to max. It
 * reads the start value from getter, sends each changed real value to setter, and labels the
 * slider with the value to four decimals.
 */
package com.cytador.client;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

public class OutlineSlider extends AbstractSliderButton {

    private final String label;
    private final double min;
    private final double max;
    private final Consumer<Double> setter;

    public OutlineSlider(
        int x, int y, int width, int height,
        String label, double min, double max,
        Supplier<Double> getter, Consumer<Double> setter
    ) {
        super(x, y, width, height, Component.empty(), normalize(getter.get(), min, max));
        this.label = label;
        this.min = min;
        this.max = max;
        this.setter = setter;
        // Needed because the superclass receives an empty message, and label is set only after
        // super returns.
        updateMessage();
    }

    /**
     * Clamped to 0..1: with min 0 and max 4, an actual value of 2 gives 0.5 and 6 gives 1.
     */
    private static double normalize(double actual, double min, double max) {
        return Math.max(0, Math.min(1, (actual - min) / (max - min)));
    }

    private double actual() {
        return min + this.value * (max - min);
    }

    @Override
    protected void updateMessage() {
        this.setMessage(Component.literal(String.format("%s: %.4f", label, actual())));
    }

    @Override
    protected void applyValue() {
        setter.accept(actual());
    }
}
