/*
 * A square button that draws a text glyph scaled and centred on it, running its callback when
 * clicked.
 */
package com.cytador.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A small square button that draws a scaled, centred glyph. */
public class IconButton extends AbstractWidget {
    private final String glyph;
    private final float scale;
    private final float yNudge;
    private final Runnable onPress;

    public IconButton(int x, int y, int size, String glyph, float scale, Runnable onPress) {
        // Same as the full constructor with no vertical nudge.
        this(x, y, size, glyph, scale, 0, onPress);
    }

    public IconButton(int x, int y, int size, String glyph, float scale, float yNudge, Runnable onPress) {
        super(x, y, size, size, Component.empty());
        this.glyph = glyph;
        this.scale = scale;
        this.yNudge = yNudge;
        this.onPress = onPress;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        UiStyle.control(g, getX(), getY(), width, height, active, isHovered(), false);
        Font font = Minecraft.getInstance().font;
        int color = UiStyle.textColor(active, false);
        // Glyph size is measured unscaled and then multiplied. For size 16, a glyph 6 wide and
        // scale 2, gw is 12 and drawX is x + 2; with the vanilla lineHeight of 9, gh is 16 and
        // drawY is y plus yNudge.
        float gw = font.width(glyph) * scale;
        float gh = (font.lineHeight - 1) * scale;
        float drawX = getX() + (width - gw) / 2f;
        float drawY = getY() + (height - gh) / 2f + yNudge;
        // Translating and then scaling makes drawing at 0, 0 land at the centred, scaled spot. The
        // push and pop keep the scale from affecting later drawing.
        g.pose().pushPose();
        g.pose().translate(drawX, drawY, 0);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, glyph, 0, 0, color, false);
        g.pose().popPose();
    }
}
