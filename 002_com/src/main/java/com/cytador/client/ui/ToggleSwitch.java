/*
 * Draws a labelled on/off switch whose state is read from the BooleanSupplier on every render
 * instead of being stored, so the widget holds no copy of the value. A click only runs onToggle,
 * and the next frame shows whatever the supplier then returns. The 24x10 track is right-aligned
 * inside the box drawn by UiStyle.control, and the label is ellipsized to fit the space left of
 * the track.
 */
package com.cytador.client.ui;

import java.util.function.BooleanSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * A compact on/off toggle rendered as a track + sliding knob. The label draws on the left and the switch on
 * the right, with the label ellipsized when the row is narrow; click toggles via {@code onToggle}.
 */
public class ToggleSwitch extends class_339 {

    private static final int TRACK_W = 24, TRACK_H = 10;
    /**
     * On and off share the same track fill, so only the knob's position and colour tell the two
     * states apart.
     */
    private static final int ON_COLOR = UiStyle.TRACK_BG, OFF_COLOR = UiStyle.TRACK_BG;
    private static final int ON_COLOR_OFF_STATE = UiStyle.BTN_BG_DISABLED, OFF_COLOR_OFF_STATE = UiStyle.BTN_BG_DISABLED;
    private static final int KNOB = UiStyle.BTN_BORDER_LIGHT, KNOB_DISABLED = 0xFF6A6A6A;

    private final BooleanSupplier value;
    private final Runnable onToggle;

    public ToggleSwitch(int x, int y, int w, int h, class_2561 label, BooleanSupplier value, Runnable onToggle) {
        super(x, y, w, h, label);
        this.value = value;
        this.onToggle = onToggle;
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        boolean on = value.getAsBoolean();
        class_327 font = class_310.method_1551().field_1772;
        UiStyle.control(g, method_46426(), method_46427(), field_22758, field_22759, field_22763, method_49606(), false);

        // Right-aligns the track with a TEXT_INSET margin; for x=10 and width 100 it starts at
        // 10+100-24-5=81.
        int trackX = method_46426() + field_22758 - TRACK_W - UiStyle.TEXT_INSET;
        int trackY = method_46427() + (field_22759 - TRACK_H) / 2;
        // The label may use the space between its left inset and the track, minus a 4px gap; with
        // the numbers above that is 81-10-5-4=62.
        int maxTextW = trackX - method_46426() - UiStyle.TEXT_INSET - 4;
        String text = method_25369().getString();
        // Centred vertically on the assumption that text is 8 pixels tall.
        g.method_51439(font, UiStyle.txt(UiStyle.ellipsize(font, text, maxTextW)), method_46426() + UiStyle.TEXT_INSET,
                method_46427() + (field_22759 - 8) / 2, UiStyle.textColor(field_22763, false), false);

        int track = field_22763 ? (on ? ON_COLOR : OFF_COLOR) : (on ? ON_COLOR_OFF_STATE : OFF_COLOR_OFF_STATE);
        g.method_25294(trackX, trackY, trackX + TRACK_W, trackY + TRACK_H, track);
        g.method_49601(trackX, trackY, TRACK_W, TRACK_H, field_22763 ? UiStyle.BTN_BORDER_LIGHT : UiStyle.BTN_BORDER);
        int knobW = 7;
        // The knob is 7 wide and sits 1px in from the track's right edge when on (trackX+16) or
        // its left edge when off (trackX+1).
        int knobX = on ? trackX + TRACK_W - knobW - 1 : trackX + 1;
        int knobFill = !field_22763 ? KNOB_DISABLED : (on ? UiStyle.ACCENT : KNOB);
        // The knob is 2px taller than the track, overhanging it by 1px above and below.
        g.method_25294(knobX, trackY - 1, knobX + knobW, trackY + TRACK_H + 1, knobFill);
        g.method_49601(knobX, trackY - 1, knobW, TRACK_H + 2, field_22763 ? 0xFFFFFFFF : UiStyle.BTN_BORDER);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        onToggle.run();
    }

    @Override
    protected void method_47399(class_6382 out) {
        method_37021(out);
    }
}
