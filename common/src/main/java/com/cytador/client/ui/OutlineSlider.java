/*
 * Implements a horizontal slider that keeps its position as a fraction between 0 and 1 and maps it
 * onto [min, max], rounded to a precision chosen from the range width. Clicks, drags and
 * left/right arrow keys all go through setValue, which clamps, skips unchanged positions and
 * passes the rounded actual value to the setter. The getter is read only in the constructor.
 * Rendering draws a rail, a knob at the current fraction, the label on the left and the formatted
 * value on the right.
 */
package com.cytador.client.ui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class OutlineSlider extends AbstractWidget {

    /**
     * A fraction of the range, not an absolute amount: with min 0 and max 10 one arrow press moves
     * the value by 0.2.
     */
    private static final double KEY_STEP = 0.02;

    private final String label;
    private final double min, max;
    private final Consumer<Double> setter;
    /**
     * Normalised position in 0..1; actual() converts it back to the caller's units.
     */
    private double value;

    public OutlineSlider(int x, int y, int width, int height, String label,
                         double min, double max,
                         Supplier<Double> getter, Consumer<Double> setter) {
        super(x, y, width, height, Component.empty());
        this.label = label;
        this.min = min;
        this.max = max;
        this.setter = setter;
        // Example: a getter value of 5 with min 0 and max 10 gives 0.5; a getter value of 15 is
        // clamped to 1.
        this.value = Mth.clamp((getter.get() - min) / (max - min), 0.0, 1.0);
        updateMessage();
    }

    /**
     * Ranges of 20 or more show whole numbers, ranges from 2.5 up to 20 one decimal, smaller
     * ranges two; 0..1 therefore shows two decimals.
     */
    private int decimals() {
        double range = max - min;
        if (range >= 20) return 0;
        if (range >= 2.5) return 1;
        return 2;
    }

    /**
     * Example: min 0, max 10, value 0.333 gives raw 3.33; one decimal means f = 10, and
     * round(33.3) / 10 yields 3.3.
     */
    private double actual() {
        double raw = min + value * (max - min);
        double f = Math.pow(10, decimals());
        return Math.round(raw * f) / f;
    }

    /**
     * The message holds only the label; the number is drawn separately in the render method.
     */
    private void updateMessage() {
        setMessage(Component.literal(label));
    }

    private String valueText() {
        return String.format("%." + decimals() + "f", actual());
    }

    private void setValue(double v) {
        double clamped = Mth.clamp(v, 0.0, 1.0);
        // Equal positions return early, so drags that stay on the same fraction and arrow presses
        // at either end do not call the setter again.
        if (clamped == value) return;
        value = clamped;
        updateMessage();
        setter.accept(actual());
    }

    private void setFromMouse(double mouseX) {
        // Maps the pointer across the inner width, skipping a 1-pixel border on each side; e.g. x
        // 100, width 102, mouse at 151 gives (151 - 101) / 100 = 0.5. Math.max keeps the divisor
        // at least 1 for widths of 2 or less.
        setValue((mouseX - (getX() + 1)) / Math.max(1, width - 2));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g,
                                             int mouseX, int mouseY, float partialTick) {
        // Rail : fond plus sombre et bordure grisée quand le widget est verrouillé.
        int railBg = active ? 0x8C000000 : 0xA7000000;
        int railBorder = active ? 0xFFBEBEBE : 0xFF7C7C7C;
        g.fill(getX(), getY(), getX() + width, getY() + height, railBg);
        g.outline(getX(), getY(), width, height, railBorder);

        // Curseur (poignée) = un cadre à la position de la valeur, blanc au survol
        int knobW = 8;
        // Offsets over width minus the knob width so the knob stays inside the rail; value 1 puts
        // it flush against the right edge.
        int knobX = getX() + (int) Math.round(value * (width - knobW));
        int knobBorder = !active ? 0xFF7C7C7C : (isHovered() ? 0xFFFFFFFF : 0xFFBEBEBE);
        g.outline(knobX, getY(), knobW, height, knobBorder);
        if (active && isHovered()) UiStyle.cornerDots(g, knobX, getY(), knobW, height, knobBorder);

        Font font = Minecraft.getInstance().font;
        // This local shadows the value field and holds the formatted number text.
        String value = valueText();
        int vw = UiStyle.width(font, value);
        String text = getMessage().getString();
        // Space left for the label after 5 pixels of padding on each side, a 4-pixel gap and the
        // value text; the label is shortened to fit.
        int maxTextW = width - 10 - 4 - vw;
        text = UiStyle.ellipsize(font, text, maxTextW);
        // (height - 8) / 2 centres an 8-pixel-high line of text vertically.
        g.text(font, UiStyle.txt(text), getX() + 5, getY() + (height - 8) / 2,
                UiStyle.textColor(active, false), false);
        g.text(font, UiStyle.txt(value), getX() + width - 5 - vw, getY() + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFF7A7A7A, false);
    }

    @Override
    public void onClick(MouseButtonEvent rbEvent, boolean rbDouble) {
        double mouseX = rbEvent.x();

        setFromMouse(mouseX);
    }

    @Override
    protected void onDrag(MouseButtonEvent rbEvent, double dragX, double dragY) {
        double mouseX = rbEvent.x();

        setFromMouse(mouseX);
    }

    @Override
    public boolean keyPressed(KeyEvent rbKey) {
        int keyCode = rbKey.key();

        boolean left = keyCode == InputConstants.KEY_LEFT;
        boolean right = keyCode == InputConstants.KEY_RIGHT;
        if (left || right) {
            setValue(value + (left ? -KEY_STEP : KEY_STEP));
            return true;
        }
        // Keys other than the two arrows are not handled here, so the caller can pass them on.
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
