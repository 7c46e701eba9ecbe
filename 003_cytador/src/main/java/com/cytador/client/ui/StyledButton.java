package com.cytador.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * Flat, theme-consistent replacement for the vanilla button. Same
 * contract — constructed in {@code init()}, click dispatches the action —
 * but draws the shared flat surface treatment via {@link UiStyle#control}
 * instead of vanilla's 3D slab. One optional {@code selected} state covers
 * the common "active mode" pattern: selected = brass border + brass text.
 */
public class StyledButton extends class_339 {

    private final Runnable onPress;
    private boolean selected;
    /**
     * Because 0 is the "unset" marker, a fully transparent black label colour cannot be pinned.
     */
    private int customTextColor = 0; // 0 = use UiStyle defaults; set via textColor()

    public StyledButton(int x, int y, int w, int h, class_2561 label, Runnable onPress) {
        super(x, y, w, h, label);
        this.onPress = onPress;
    }

    /** Brass-tinted border + gold text while true — used for "this is the
     *  active setting" indicators on toggle-style buttons. */
    public StyledButton selected(boolean v) {
        this.selected = v;
        return this;
    }

    /** Override the label colour. Defaults to UiStyle.textColor() based on
     *  enabled/selected state; supplying a non-zero ARGB value here pins the
     *  label to that colour while the button is active. Use sparingly — most
     *  callers should let UiStyle pick. */
    public StyledButton textColor(int argb) {
        this.customTextColor = argb;
        return this;
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        UiStyle.control(g, this.method_46426(), this.method_46427(), field_22758, field_22759,
            this.field_22763, this.method_49606(), selected);
        class_327 font = class_310.method_1551().field_1772;
        String text = this.method_25369().getString();
        // Truncate if the label won't fit the button width.
        if (font.method_1727(text) > field_22758 - 6) {
            text = font.method_27523(text, field_22758 - 12) + "…";
        }
        // The pinned colour applies only while the button is active. Inactive buttons always use
        // UiStyle's disabled colour.
        int color = customTextColor != 0 && field_22763
                ? customTextColor
                : UiStyle.textColor(field_22763, selected);
        g.method_51433(font, text,
                this.method_46426() + (field_22758 - font.method_1727(text)) / 2,
                this.method_46427() + (field_22759 - 8) / 2,
                color, false);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        onPress.run();
    }

    @Override
    protected void method_47399(class_6382 out) {
        this.method_37021(out);
    }
}
