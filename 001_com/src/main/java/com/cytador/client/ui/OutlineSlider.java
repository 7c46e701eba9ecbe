/*
 * A horizontal slider that stores its position as a normalised 0..1 value and maps it linearly
 * onto [min, max], rounding the real value to a precision derived from the width of the range.
 * Clicks, drags and arrow keys all go through setValue, which clamps, ignores unchanged positions
 * and then passes the rounded value to the setter. Rendering draws the fill, the notch, the label
 * and the value readout from that same normalised value.
 */
package com.cytador.client.ui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Slider: filled track + handle notch + value readout on the right + left/right arrow nudge keys.
 */
public class OutlineSlider extends AbstractWidget {

    private static final double KEY_STEP = 0.02;

    private final String label;
    private final double min;
    private final double max;
    private final Consumer<Double> setter;
    private double value; // normalised 0..1

    public OutlineSlider(int x, int y, int width, int height,
                         String label, double min, double max,
                         Supplier<Double> getter, Consumer<Double> setter) {
        super(x, y, width, height, Component.empty());
        this.label = label;
        this.min = min;
        this.max = max;
        this.setter = setter;
        // Converts the current value into a position. For example, min 0, max 10 and a getter
        // value of 2.5 give 0.25; out-of-range values clamp to the ends. The constructor does not
        // call the setter.
        this.value = Mth.clamp((getter.get() - min) / (max - min), 0.0, 1.0);
        updateMessage();
    }

    /** Decimal precision adapted to the range: ≥ 20 → 0 ; ≥ 2.5 → 1 ; otherwise 2. */
    private int decimals() {
        double range = max - min;
        // For example, a range of 0..10 gives 1 decimal, 0..100 gives 0 decimals, and 0..1 gives 2
        // decimals.
        return range >= 20 ? 0 : (range >= 2.5 ? 1 : 2);
    }

    /** Real (snapped) value behind the normalised position. */
    private double actual() {
        double raw = min + value * (max - min);
        double f = Math.pow(10, decimals());
        // Example with min 0 and max 10: position 0.333 gives a raw value of 3.33, which is
        // rounded to one decimal as 3.3. This rounded value is both displayed and sent to the
        // setter.
        return Math.round(raw * f) / f;
    }

    private void updateMessage() {
        setMessage(Component.literal(label));
    }

    private String valueText() {
        return String.format("%." + decimals() + "f", actual());
    }

    private void setValue(double v) {
        double clamped = Mth.clamp(v, 0.0, 1.0);
        // The early return skips the setter when the clamped position has not changed, for example
        // while dragging past either end.
        if (clamped == value) return;
        value = clamped;
        updateMessage();
        setter.accept(actual());
    }

    private void setFromMouse(double mouseX) {
        // Subtracts the 1px left border and divides by the inner width. Math.max keeps the divisor
        // at least 1 for widths of 2 or less. Example: width 102 at x 0 with the mouse at 51 gives
        // 50/100 = 0.5.
        setValue((mouseX - (getX() + 1)) / (double) Math.max(1, width - 2));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        UiStyle.control(g, getX(), getY(), width, height, active, isHovered(), false);
        // Fill up to the current position, inside the 1px border
        int inner = width - 2;
        int fill = (int) Math.round(value * inner);
        if (fill > 0) {
            g.fill(getX() + 1, getY() + 1, getX() + 1 + fill, getY() + height - 1,
                    active ? 0xFF2A2113 : 0xFF141414);
        }
        // Handle: thin notch at the end of the fill, drawn only between the extremes
        if (fill > 0 && fill < inner) {
            g.fill(getX() + fill, getY() + 1, getX() + 1 + fill, getY() + height - 1,
                    active ? 0xFFD9B45B : 0xFF303030);
        }

        Font font = Minecraft.getInstance().font;
        // This local String shadows the value field for the rest of the method.
        String value = valueText();
        int vw = font.width(value);
        String text = getMessage().getString();
        // Avoid the overlap: truncate the label if it collides with the value
        int maxTextW = width - 10 - 4 - vw;
        if (font.width(text) > maxTextW) {
            text = font.plainSubstrByWidth(text, Math.max(0, maxTextW - 6)) + "…";
        }
        g.drawString(font, text, getX() + 5, getY() + (height - 8) / 2,
                UiStyle.textColor(active, false), false);
        g.drawString(font, value, getX() + width - 5 - vw, getY() + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFF5A5A5A, false);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setFromMouse(mouseX);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean left = keyCode == GLFW.GLFW_KEY_LEFT;
        boolean right = keyCode == GLFW.GLFW_KEY_RIGHT;
        if (!left && !right) return false;
        // A step of 0.02 moves 2% of the range, which is 0.2 per press for a range of 10. Other
        // keys return false so that other handlers can take them.
        setValue(value + (left ? -KEY_STEP : KEY_STEP));
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
