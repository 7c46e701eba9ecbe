package com.cytador.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * Themed button drawn with the shared {@link UiStyle} control plate.
 * Supports a highlighted (selected) state and an optional label color.
 */
public class StyledButton extends class_339 {

	private final Runnable onPress;
	private boolean selected;
	private int customTextColor = 0; // 0 = palette branch; otherwise ARGB override (only when active)

	public StyledButton(int x, int y, int w, int h, class_2561 label, Runnable onPress) {
		super(x, y, w, h, label);
		this.onPress = onPress;
	}

	public StyledButton selected(boolean v) {
		this.selected = v;
		return this;
	}

	/**
	 * Override the label color (ARGB) for the active state. When inactive the
	 * palette color is used instead.
	 */
	public StyledButton textColor(int argb) {
		this.customTextColor = argb;
		return this;
	}

	@Override
	protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
		UiStyle.control(g, method_46426(), method_46427(), field_22758, field_22759, field_22763, method_49606(), selected);

		class_327 font = class_310.method_1551().field_1772;
		String text = method_25369().getString();
		// Leaves 3 px of margin on each side of the label.
		text = UiStyle.ellipsize(font, text, field_22758 - 6);
		// 0 is the sentinel for "no override", so fully transparent black can never be chosen as a
		// custom color.
		int color = (customTextColor != 0 && field_22763) ? customTextColor : UiStyle.textColor(field_22763, selected);
		// Horizontally centered on the ellipsized width. The 8 approximates the line height for
		// vertical centering.
		g.method_51439(font, UiStyle.txt(text),
			method_46426() + (field_22758 - UiStyle.width(font, text)) / 2,
			method_46427() + (field_22759 - 8) / 2,
			color,
			false
		);
	}

	@Override
	public void method_25348(double mouseX, double mouseY) {
		onPress.run();
	}

	@Override
	protected void method_47399(class_6382 out) {
		method_37021(out);
	}
}
