package com.cytador.client.ui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Toggle row: label on the left, a compact pill switch on the right whose
 * knob slides to show the live state read from a BooleanSupplier.
 */
public class ToggleSwitch extends AbstractWidget {

    private static final int TRACK_W = 24;
    private static final int TRACK_H = 10;

    // Track colours are the same for on and off; only the knob shows the state.
    private static final int ON_COLOR = 0x8C000000;
    private static final int OFF_COLOR = 0x8C000000;
    // Track colours when the control is disabled.
    private static final int ON_COLOR_OFF_STATE = 0xA7000000;
    private static final int OFF_COLOR_OFF_STATE = 0xA7000000;
    private static final int KNOB = 0xFFBEBEBE;          // knob when active and off
    private static final int KNOB_DISABLED = 0xFF6A6A6A; // knob when disabled

    private final BooleanSupplier value;
    private final Runnable onToggle;

    public ToggleSwitch(int x, int y, int w, int h, Component label, BooleanSupplier value, Runnable onToggle) {
        super(x, y, w, h, label);
        this.value = value;
        this.onToggle = onToggle;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The state is re-read every frame. The knob only moves if onToggle changes what this
        // supplier returns.
        boolean on = value.getAsBoolean();
        Font font = Minecraft.getInstance().font;

        // Background and frame by state.
        UiStyle.control(g, getX(), getY(), width, height, active, isHovered(), false);

        // Label at left, ellipsized so the switch does not overlap it.
        int trackX = getX() + width - TRACK_W - 5;
        int trackY = getY() + (height - TRACK_H) / 2;
        // The label starts 5px in and stops 4px before the track.
        int maxTextW = trackX - getX() - 5 - 4;
        String text = getMessage().getString();
        text = UiStyle.ellipsize(font, text, maxTextW);
        g.text(font, UiStyle.txt(text), getX() + 5, getY() + (height - 8) / 2,
                UiStyle.textColor(active, false), false);

        // Track: translucent, darker when disabled, 1px border.
        int track = active ? (on ? ON_COLOR : OFF_COLOR) : (on ? ON_COLOR_OFF_STATE : OFF_COLOR_OFF_STATE);
        g.fill(trackX, trackY, trackX + TRACK_W, trackY + TRACK_H, track);
        g.outline(trackX, trackY, TRACK_W, TRACK_H, active ? 0xFFBEBEBE : 0xFF7C7C7C);

        // Knob: right when on, left when off; greyed when disabled.
        int knobW = 7;
        // The knob is inset 1px inside the track. Example: with a 24px track and a 7px knob, "on"
        // puts it at trackX + 16.
        int knobX = on ? (trackX + TRACK_W - knobW - 1) : (trackX + 1);
        // Pink when on and active; grey when off; darker grey when disabled regardless of state.
        int knobFill = !active ? KNOB_DISABLED : (on ? 0xFFFF66BE : KNOB);
        // The knob extends 1px above and below the track, so it is 12px tall.
        g.fill(knobX, trackY - 1, knobX + knobW, trackY + TRACK_H + 1, knobFill);
        g.outline(knobX, trackY - 1, knobW, TRACK_H + 2, active ? 0xFFFFFFFF : 0xFF7C7C7C);
    }

    @Override
    public void onClick(MouseButtonEvent rbEvent, boolean rbDouble) {
        double mouseX = rbEvent.x();
        double mouseY = rbEvent.y();
        onToggle.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
