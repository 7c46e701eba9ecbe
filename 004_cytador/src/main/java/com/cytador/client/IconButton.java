package com.cytador.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Button vanilla carré dont le libellé est remplacé par un glyphe centré,
 * dessiné à l'échelle donnée avec un décalage vertical optionnel.
 */
public class IconButton extends Button {
    private final String glyph;
    private final float scale;
    private final float yNudge;

    public IconButton(int x, int y, int size, String glyph, float scale, OnPress onPress) {
        this(x, y, size, glyph, scale, 0f, onPress);
    }

    public IconButton(int x, int y, int size, String glyph, float scale, float yNudge, OnPress onPress) {
        // The label is empty. The glyph is drawn separately in renderWidget().
        super(x, y, size, size, Component.empty(), onPress, Button.DEFAULT_NARRATION);
        this.glyph = glyph;
        this.scale = scale;
        this.yNudge = yNudge;
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(g, mouseX, mouseY, partialTick);
        Font font = Minecraft.getInstance().font;
        int color = this.active ? 0xFFFFFFFF : 0xFFA0A0A0;
        float gw = font.width(glyph) * scale;
        // Glyph height is taken as one less than the font's line height.
        float gh = (font.lineHeight - 1) * scale;
        // La pose est mise à l'échelle : les coordonnées de dessin sont divisées par scale
        // pour que le glyphe reste centré sur le widget.
        int drawX = Math.round((getX() + width / 2f - gw / 2f) / scale);
        // yNudge is in unscaled GUI pixels and is added before the division.
        int drawY = Math.round((getY() + height / 2f - gh / 2f + yNudge) / scale);
        g.pose().pushPose();
        g.pose().scale(scale, scale, 1f);
        // false turns off the drop shadow.
        g.drawString(font, glyph, drawX, drawY, color, false);
        g.pose().popPose();
    }
}
