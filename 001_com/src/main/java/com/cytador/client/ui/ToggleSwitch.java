package com.cytador.client.ui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A flat on/off switch used in the configurator. Fully self-drawn in the same
 * flat style as {@link StyledButton}: the label sits at the left and a track
 * with a sliding knob at the right, the track colour showing the state
 * (gold = on, dark gray = off). No ON/OFF text appears inside the control.
 */
public class ToggleSwitch extends AbstractWidget {

    private static final int TRACK_W = 26, TRACK_H = 12;
    // Track colours while active, then dimmed variants while the widget is inactive.
    private static final int ON_COLOR = 0xFFD9B45B;
    private static final int OFF_COLOR = 0xFF3A3A3A;
    private static final int ON_COLOR_OFF_STATE = 0xFF6B5628;
    private static final int OFF_COLOR_OFF_STATE = 0xFF262626;
    private static final int KNOB = 0xFFF0F0F0;
    private static final int KNOB_DISABLED = 0xFF6A6A6A;

    /**
     * Read on every frame. The widget holds no state, so onToggle must flip whatever this supplier
     * reads.
     */
    private final BooleanSupplier value;
    private final Runnable onToggle;

    public ToggleSwitch(int x, int y, int w, int h, Component label, BooleanSupplier value, Runnable onToggle) {
        super(x, y, w, h, label);
        this.value = value;
        this.onToggle = onToggle;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean on = value.getAsBoolean();
        Font font = Minecraft.getInstance().font;

        // The control body — same flat panel any button uses, with the label
        // drawn at the left and the switch at the right.
        UiStyle.control(g, getX(), getY(), width, height, active, isHovered(), false);

        // Track sits 5px in from the right edge, vertically centred. Example: a 20px-tall widget
        // puts it at y + 4.
        int trackX = getX() + width - TRACK_W - 5;
        int trackY = getY() + (height - TRACK_H) / 2;
        // Label space runs from the TEXT_INSET (5px) left margin to 4px before the track.
        int maxTextW = trackX - getX() - 5 - 4;
        String text = getMessage().getString();
        if (font.width(text) > maxTextW) {
            // The cut leaves 6px for the ellipsis. Math.max keeps very narrow widgets from passing
            // a negative width.
            text = font.plainSubstrByWidth(text, Math.max(0, maxTextW - 6)) + "…";
        }
        g.drawString(font, text,
            getX() + UiStyle.TEXT_INSET, getY() + (height - 8) / 2,
            UiStyle.textColor(active, false), false);

        // Rounded track (filled rect with clipped corners) + knob.
        int track = active ? (on ? ON_COLOR : OFF_COLOR)
                           : (on ? ON_COLOR_OFF_STATE : OFF_COLOR_OFF_STATE);
        pill(g, trackX, trackY, TRACK_W, TRACK_H, track);
        // Knob is 8px with a 2px inset on every side. When on it sits at trackX + 26 - 8 - 2 =
        // trackX + 16.
        int knobSize = TRACK_H - 4;
        int knobX = on ? trackX + TRACK_W - knobSize - 2 : trackX + 2;
        pill(g, knobX, trackY + 2, knobSize, knobSize, active ? KNOB : KNOB_DISABLED);
    }

    /** Fills a rounded-corner rect, clipping the corner pixels for a soft pill. */
    private static void pill(GuiGraphics g, int x, int y, int w, int h, int color) {
        // A full-height centre slab, then columns shortened by 1px and 2px toward each side, so
        // the corners step inward. Needs w and h of at least 4.
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x + 1, y + 1, x + 2, y + h - 1, color);
        g.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, color);
        g.fill(x, y + 2, x + 1, y + h - 2, color);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onToggle.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
