/*
 * Draws a flat square button whose face is either a text glyph or, for the two reset glyphs, an
 * 11x11 bitmap filled in one pixel at a time. The frame and the glyph colour come from UiStyle,
 * based on the active and hovered state. A click runs the supplied callback. The widget keeps no
 * state beyond its constructor arguments.
 */
package com.cytador.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Flat square button with a text icon, drawn at the given scale and centered in the button.
 * The reset glyphs are drawn as a pixel-art icon instead.
 */
public class IconButton extends AbstractWidget {
    private final String glyph;
    private final float scale;
    /**
     * Vertical offset in pixels, added after centering and applied before scaling; the shorter
     * constructor passes 0.
     */
    private final float yNudge;
    private final Runnable onPress;

    public IconButton(int x, int y, int size, String glyph, float scale, Runnable onPress) {
        this(x, y, size, glyph, scale, 0f, onPress);
    }

    public IconButton(int x, int y, int size, String glyph, float scale, float yNudge, Runnable onPress) {
        super(x, y, size, size, Component.empty());
        this.glyph = glyph;
        this.scale = scale;
        this.yNudge = yNudge;
        this.onPress = onPress;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        this.defaultButtonNarrationText(out);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Flat kit shared with StyledButton/Dropdown (thin border).
        UiStyle.control(g, this.getX(), this.getY(), this.width, this.height,
                this.active, this.isHovered(), false);
        int color = UiStyle.textColor(this.active, false);

        // Reset glyphs: drawn as a pixel-art icon instead of text.
        if (drawIcon(g, color)) {
            return;
        }

        Font font = Minecraft.getInstance().font;
        // Glyph scaled and centered in the button.
        float gw = (UiStyle.width(font, glyph) - 1) * scale;
        float gh = (9 - 1) * scale;
        float drawX = this.getX() + (this.width - gw) / 2f;
        float drawY = this.getY() + (this.height - gh) / 2f + yNudge;
        // The push/pop pair keeps this translate and scale from affecting later draws in the same
        // frame.
        g.pose().pushMatrix();
        g.pose().translate(drawX, drawY);
        g.pose().scale(scale, scale);
        g.text(font, UiStyle.txt(glyph), 0, 0, color, false);
        g.pose().popMatrix();
    }

    /** Reset icon, 11x11 pixels; '#' marks a filled pixel. */
    private static final String[] RESET_ARROW = {
            "...#####...",
            "..#....###.",
            ".#.....###.",
            "#........#.",
            "#..........",
            "#..........",
            "#..........",
            "#.........#",
            ".#.......#.",
            "..#.....#..",
            "...#####...",
    };

    private boolean drawIcon(GuiGraphicsExtractor g, int color) {
        // Only "←" and "↺" use the bitmap; any other glyph returns false, and the caller draws it
        // as text.
        if (!"←".equals(glyph) && !"↺".equals(glyph)) return false;
        int w = RESET_ARROW[0].length();
        int h = RESET_ARROW.length;
        // Integer centering: in a 16-pixel button the offset is (16-11)/2 = 2, so the extra odd
        // pixel falls on the right and bottom.
        int ox = this.getX() + (this.width - w) / 2;
        int oy = this.getY() + (this.height - h) / 2;
        for (int y = 0; y < h; y++) {
            String row = RESET_ARROW[y];
            for (int x = 0; x < row.length(); x++) {
                if (row.charAt(x) == '#') {
                    g.fill(ox + x, oy + y, ox + x + 1, oy + y + 1, color);
                }
            }
        }
        return true;
    }
}
