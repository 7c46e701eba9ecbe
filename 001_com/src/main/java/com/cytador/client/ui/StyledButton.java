package com.cytador.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A flat, self-drawn button in the shared {@link UiStyle} look: dark body with a
 * 1px border that brightens on hover, and a {@code selected} state (gold border
 * and tinted fill) for tabs and page numbers.
 */
public class StyledButton extends AbstractWidget {

    private final Runnable onPress;
    private boolean selected;
    /**
     * Because 0 means "default", fully transparent black cannot be chosen as a custom colour.
     */
    private int customTextColor = 0; // 0 = use UiStyle.textColor; ARGB otherwise

    public StyledButton(int x, int y, int w, int h, Component label, Runnable onPress) {
        super(x, y, w, h, label);
        this.onPress = onPress;
    }

    /** Marks this button as the active choice. */
    public StyledButton selected(boolean v) {
        this.selected = v;
        return this;
    }

    /** Overrides the label color (ARGB) while active. 0 uses the default text color. */
    public StyledButton textColor(int argb) {
        this.customTextColor = argb;
        return this;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        UiStyle.control(g, getX(), getY(), width, height, active, isHovered(), selected);

        Font font = Minecraft.getInstance().font;
        String text = getMessage().getString();
        // Truncation triggers past width-6 but cuts to width-12, leaving room for the ellipsis.
        if (font.width(text) > width - 6) {
            text = font.plainSubstrByWidth(text, width - 12) + "…";
        }
        // The custom colour applies only while active. A disabled button always uses the standard
        // disabled colour.
        int color = customTextColor != 0 && active ? customTextColor : UiStyle.textColor(active, selected);
        g.drawString(font, text,
            getX() + (width - font.width(text)) / 2,
            getY() + (height - 8) / 2, color, false);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
