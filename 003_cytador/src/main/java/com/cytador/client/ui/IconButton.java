/*
 * Draws a square control through UiStyle with a single text glyph centred on it at a given scale,
 * shifted down by an optional nudge, and runs the supplied callback when clicked.
 */
package com.cytador.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * Square button drawn as a scaled text glyph (chevrons, check, x).
 */
public class IconButton extends class_339 {

    private final String glyph;
    private final float scale;
    private final float yNudge;
    private final Runnable onPress;

    /**
     * Delegates with a nudge of zero.
     */
    public IconButton(int x, int y, int size, String glyph, float scale, Runnable onPress) {
        this(x, y, size, glyph, scale, 0f, onPress);
    }

    public IconButton(int x, int y, int size, String glyph, float scale, float yNudge, Runnable onPress) {
        super(x, y, size, size, class_2561.method_43473());
        this.glyph = glyph;
        this.scale = scale;
        this.yNudge = yNudge;
        this.onPress = onPress;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        onPress.run();
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }

    @Override
    public void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        UiStyle.control(g, method_46426(), method_46427(), field_22758, field_22759, this.field_22763, method_49606(), false);
        class_327 font = class_310.method_1551().field_1772;
        int color = UiStyle.textColor(this.field_22763, false);
        // Consistent optical look across markers/chevrons/close glyphs.
        float gw = font.method_1727(glyph) * scale;
        // glyph height: the 9px font line without its bottom spacing row
        float gh = (9 - 1) * scale;
        // Centring uses the scaled glyph size: a 6-px glyph at scale 2 in a 20-px button is 12
        // wide and 16 tall, so it starts 4 px in from the left and 2 px down from the top.
        float drawX = method_46426() + (field_22758 - gw) / 2f;
        float drawY = method_46427() + (field_22759 - gh) / 2f + yNudge;
        // The transform is pushed, translated, then scaled, so the glyph is drawn at 0,0 in scaled
        // space, and it is popped afterwards so no later drawing inherits the scale.
        g.method_51448().method_22903();
        g.method_51448().method_46416(drawX, drawY, 0f);
        g.method_51448().method_22905(scale, scale, 1f);
        g.method_51433(font, glyph, 0, 0, color, false);
        g.method_51448().method_22909();
    }
}
