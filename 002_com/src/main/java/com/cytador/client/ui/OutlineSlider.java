package com.cytador.client.ui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_6382;

/**
 * A themed numeric slider. It keeps the position as a fraction in [0, 1] and
 * places the handle at {@code x + fraction * (width - handleWidth)}, rounded
 * to the nearest pixel. The label is drawn on the left (ellipsized against the
 * value) and the rounded value on the right; the number of decimals shown
 * depends on the size of the range. Left/right arrow keys step the fraction.
 */
public class OutlineSlider extends class_339 {

	private static final double KEY_STEP = 0.02;

	private final String label;
	private final double min;
	private final double max;
	private final Consumer<Double> setter;
	private double value;

	public OutlineSlider(int x, int y, int w, int h, String label,
						 double min, double max, Supplier<Double> getter, Consumer<Double> setter) {
		super(x, y, w, h, class_2561.method_43473());
		this.label = label;
		this.min = min;
		this.max = max;
		this.setter = setter;
		this.value = class_3532.method_15350((getter.get() - min) / (max - min), 0.0, 1.0);
		updateMessage();
	}

	private int decimals() {
		// Thresholds on the range: 20 or more shows 0 decimals, 2.5 up to 20 shows 1, below 2.5
		// shows 2. For example, 0..100 shows "37", 0..10 shows "3.7" and 0..1 shows "0.37".
		double range = max - min;
		return range >= 20 ? 0 : range >= 2.5 ? 1 : 2;
	}

	private double actual() {
		double raw = min + value * (max - min);
		double f = Math.pow(10, decimals());
		// Rounds to the shown decimals, so the setter receives exactly the displayed number. For
		// example, with min 0, max 10 and fraction 0.374, raw is 3.74 and the result is 3.7.
		return Math.round(raw * f) / f;
	}

	private void updateMessage() {
		method_25355(class_2561.method_43470(label));
	}

	private String valueText() {
		return String.format("%." + decimals() + "f", actual());
	}

	private void setValue(double v) {
		v = class_3532.method_15350(v, 0.0, 1.0);
		// An unchanged fraction returns early so the setter is not called again. This happens, for
		// example, when a drag past an end keeps the fraction at 1.
		if (v == value) return;
		value = v;
		updateMessage();
		// The setter gets the rounded real value, never the fraction.
		setter.accept(actual());
	}

	/** Handle follows the mouse continuously while dragging (no stepping). */
	private void setFromMouse(double mouseX) {
		// Math.max(1, ...) keeps the divisor positive for widths of 2 or less. Example: x 10,
		// width 102 and mouseX 61 give (61 - 11) / 100 = 0.5.
		setValue((mouseX - (method_46426() + 1)) / Math.max(1, field_22758 - 2));
	}

	@Override
	protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
		// Styled track
		int railBg = field_22763 ? 0x8C000000 : 0xA7000000;
		int railBorder = field_22763 ? 0xFFBEBEBE : 0xFF7C7C7C;
		g.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, railBg);
		g.method_49601(method_46426(), method_46427(), field_22758, field_22759, railBorder);

		// Handle
		int handleW = 8;
		// The travel is the width minus the handle. Example: width 108 with fraction 0.5 puts the
		// handle at x + 50.
		int handleX = method_46426() + (int) Math.round(value * (field_22758 - handleW));
		int handleFill = field_22763 ? (method_49606() ? 0xFFFFFFFF : 0xFFBEBEBE) : 0xFF7C7C7C;
		g.method_49601(handleX, method_46427(), handleW, field_22759, handleFill);
		if (field_22763 && method_49606()) {
			UiStyle.cornerDots(g, handleX, method_46427(), handleW, field_22759, handleFill);
		}

		// Label left (ellipsized against the value), value right
		class_327 font = class_310.method_1551().field_1772;
		// This local shadows the field, so below this line `value` is the formatted text, not the
		// fraction.
		String value = valueText();
		int vw = UiStyle.width(font, value);
		String text = method_25369().getString();
		// The 10 px is 5 px of padding on each side, and 4 px separates the label from the value.
		int maxTextW = field_22758 - 10 - 4 - vw;
		text = UiStyle.ellipsize(font, text, maxTextW);
		g.method_51439(font, UiStyle.txt(text), method_46426() + 5, method_46427() + (field_22759 - 8) / 2,
			UiStyle.textColor(field_22763, false), false);
		g.method_51439(font, UiStyle.txt(value), method_46426() + field_22758 - 5 - vw, method_46427() + (field_22759 - 8) / 2,
			field_22763 ? 0xFFFFFFFF : 0xFF7A7A7A, false);
	}

	// Mouse
	@Override
	public void method_25348(double mouseX, double mouseY) {
		setFromMouse(mouseX);
	}

	@Override
	protected void method_25349(double mouseX, double mouseY, double dragX, double dragY) {
		setFromMouse(mouseX);
	}

	// Keyboard (focused slider)
	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		boolean left = keyCode == 263 /* GLFW_KEY_LEFT */;
		boolean right = keyCode == 262 /* GLFW_KEY_RIGHT */;
		if (left || right) {
			// Each press moves 2% of the range, so 50 presses cross the whole range. setValue
			// bounds the result to [0, 1].
			setValue(value + (left ? -KEY_STEP : KEY_STEP));
			return true;
		}
		return false;
	}

	@Override
	protected void method_47399(class_6382 out) {
		method_37021(out);
	}
}
