/*
 * Draws a clickable control through UiStyle and runs the given callback when it is clicked. Fluent
 * setters switch on a selected look and set a custom label colour. Each frame draws the
 * background, then the label, shortened to fit and centred.
 */
package com.cytador.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A button drawn with {@link UiStyle}. */
public class StyledButton extends AbstractWidget {

    private final Runnable onPress;
    private boolean selected;
    /**
     * Zero means no custom colour, so a fully transparent black label cannot be chosen.
     */
    private int customTextColor = 0; // 0 → computed by UiStyle

    public StyledButton(int x, int y, int w, int h, Component label, Runnable onPress) {
        super(x, y, w, h, label);
        this.onPress = onPress;
    }

    public StyledButton selected(boolean v) { this.selected = v; return this; }

    /** Override the label color (ARGB) while the button is active; 0 keeps the default. */
    public StyledButton textColor(int argb) { this.customTextColor = argb; return this; }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        UiStyle.control(g, getX(), getY(), width, height, active, isHovered(), selected);
        Font font = Minecraft.getInstance().font;
        // Ellipsize the label so a long value never overflows the button.
        String text = getMessage().getString();
        // Caps the label at width-6, leaving about 3px of padding on each side.
        text = UiStyle.ellipsize(font, text, width - 6);
        // The custom colour applies only while the button is active; a disabled button falls back
        // to UiStyle so it still looks disabled.
        int color = customTextColor != 0 && active ? customTextColor : UiStyle.textColor(active, selected);
        // Centred label.
        g.text(font, UiStyle.txt(text),
                getX() + (width - UiStyle.width(font, text)) / 2,
                getY() + (height - 8) / 2, color, false);
    }

    @Override
    public void onClick(MouseButtonEvent rbEvent, boolean rbDouble) {
        double mouseX = rbEvent.x();
        double mouseY = rbEvent.y();
        // Runs the callback for any click the widget accepts; the event's coordinates are read but
        // not used.
        onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
