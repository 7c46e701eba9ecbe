/*
 * Implements a dropdown control. Its button shows a name on the left and the current option on the
 * right, and toggling it makes this instance the single open dropdown held in the static field
 * open. The static renderOpen, clickOpen and scrollOpen send drawing, clicks and scrolling to that
 * open instance. It places its list below or above the button, draws a scrollbar and optional
 * per-row descriptions, and on a click closes and passes a changed index to onSelect.
 */
package com.cytador.client.ui;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_6382;

/** Liste déroulante : le bouton ouvre la liste des options dans un overlay. */
public class Dropdown extends class_339 {
	/**
	 * Shared by every instance, so at most one list is open; assigning another dropdown here
	 * closes the previous one, and null means none is open.
	 */
	private static Dropdown open;

	private final List<class_2561> options;
	/**
	 * Fixed at construction: picking an option only hands the new index to onSelect and leaves the
	 * value this instance draws unchanged.
	 */
	private final int selected;
	private final IntConsumer onSelect;
	private final int maxVisible;
	/**
	 * Index of the first visible option, kept between 0 and options.size() - maxVisible by
	 * scrollOpen and reset to 0 on every toggle.
	 */
	private int scroll;
	private final String name;
	/**
	 * Optional and indexed like options; rows past its end or with a null entry get no tooltip.
	 */
	private List<class_2561> descriptions;

	public Dropdown(int x, int y, int w, int h, String name, List<class_2561> options, int selected, int maxVisible,
			IntConsumer onSelect) {
		// An empty options list would make options.get fail, so the message falls back to
		// class_2561.method_43473().
		super(x, y, w, h, options.isEmpty()
				? class_2561.method_43473()
				: options.get(class_3532.method_15340(selected, 0, options.size() - 1)));
		this.name = name;
		this.options = options;
		// Math.max keeps the upper bound at 0 for an empty list, where size() - 1 is -1; rendering
		// checks isEmpty before indexing with selected.
		this.selected = class_3532.method_15340(selected, 0, Math.max(0, options.size() - 1));
		// At least one row, so visibleCount and the scroll range stay meaningful when 0 or a
		// negative value is passed.
		this.maxVisible = Math.max(1, maxVisible);
		this.onSelect = onSelect;
	}

	/**
	 * Returns this so it can be chained after the constructor.
	 */
	public Dropdown withDescriptions(List<class_2561> descriptions) {
		this.descriptions = descriptions;
		return this;
	}

	public static void closeAny() {
		open = null;
	}

	public static boolean isAnyOpen() {
		return open != null;
	}

	public static void renderOpen(class_332 g, int mouseX, int mouseY) {
		if (open != null)
			open.renderOverlay(g, mouseX, mouseY);
	}

	/** Ferme la liste ouverte ; @return true si le clic tombe sur la liste ou sur son bouton. */
	public static boolean clickOpen(double mouseX, double mouseY) {
		return open != null && open.clickOverlay(mouseX, mouseY);
	}

	/** Fait défiler la liste ouverte si elle dépasse maxVisible ; @return true si consommé. */
	public static boolean scrollOpen(double delta) {
		// Consumes the scroll only when options outnumber rows; with 10 options and maxVisible 4,
		// scroll stays in 0..6 and a positive delta moves it one row toward 0.
		if (open != null && open.options.size() > open.maxVisible) {
			open.scroll = class_3532.method_15340(open.scroll - (int) Math.signum(delta), 0,
					open.options.size() - open.maxVisible);
			return true;
		}
		return false;
	}

	/**
	 * Each list row has the same height as the button itself.
	 */
	private int rowH() {
		return this.field_22759;
	}

	private int visibleCount() {
		return Math.min(maxVisible, options.size());
	}

	/** Sous le bouton si la place suffit à l'écran, sinon au-dessus. */
	private int listTop() {
		int belowTop = this.method_46427() + this.field_22759;
		int screenH = class_310.method_1551().method_22683().method_4502();
		int needed = visibleCount() * rowH();
		// Example: button at 200 with height 20 and 5 rows of 20 needs 100; 220 + 100 exceeds a
		// screenH of 300, so the list starts at 100 and ends at the button's top. Math.max clamps
		// to 0 when there is no room above either.
		return belowTop + needed <= screenH ? belowTop : Math.max(0, this.method_46427() - needed);
	}

	@Override
	protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
		UiStyle.control(g, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759,
				this.field_22763, this.method_49606(), open == this);
		int textColor = UiStyle.textColor(this.field_22763, open == this);
		class_327 font = class_310.method_1551().field_1772;
		// Vertically centres an 8-unit text line in the button.
		int ty = this.method_46427() + (this.field_22759 - 8) / 2;
		g.method_51439(font, UiStyle.txt(name), this.method_46426() + 5, ty, UiStyle.textColor(this.field_22763, false),
				false);
		String value = options.isEmpty() ? "" : options.get(selected).getString();
		int nameW = UiStyle.width(font, name);
		// Width left for the value after the name and the reserved 14 and 10; e.g. field_22758 150
		// and a name 60 wide leave 66.
		int maxValueW = this.field_22758 - 14 - nameW - 10;
		value = UiStyle.ellipsize(font, value, maxValueW);
		// Right-aligned so the value ends 16 left of the control's right edge, clear of the arrow
		// drawn at -9.
		g.method_51439(font, UiStyle.txt(value),
				this.method_46426() + this.field_22758 - 11 - 5 - UiStyle.width(font, value), ty,
				this.field_22763 ? (open == this ? 0xFFFF66BE : 0xFFFFFFFF) : 0xFF7A7A7A, false);
		g.method_51433(font, open == this ? "▲" : "▼",
				this.method_46426() + this.field_22758 - 9, ty, textColor, false);
	}

	@Override
	public void method_25348(double mouseX, double mouseY) {
		// Toggling an already open dropdown closes it; otherwise this one replaces any other open
		// instance.
		open = (open == this) ? null : this;
		scroll = 0;
	}

	private void renderOverlay(class_332 g, int mouseX, int mouseY) {
		// Stays -1 unless the mouse is over a drawn row; it selects the description tooltip below.
		int hovered = -1;
		int n = visibleCount();
		int top = listTop();
		int h = n * rowH();
		UiStyle.popup(g, this.method_46426(), top, this.field_22758, h);
		for (int i = 0; i < n; i++) {
			int idx = i + scroll;
			if (idx >= options.size())
				break;
			int ry = top + i * rowH();
			boolean hov = mouseX >= this.method_46426() && mouseX < this.method_46426() + this.field_22758
					&& mouseY >= ry && mouseY < ry + rowH();
			// The hover highlight takes precedence over the selected-row tint.
			if (hov) {
				hovered = idx;
				g.method_25294(this.method_46426() + 1, ry, this.method_46426() + this.field_22758 - 1, ry + rowH(),
						0x33FFFFFF);
			} else if (idx == selected) {
				g.method_25294(this.method_46426() + 1, ry, this.method_46426() + this.field_22758 - 1, ry + rowH(),
						0x2EFF66BE);
			}
			String text = options.get(idx).getString();
			int maxTextW = this.field_22758 - 10;
			text = UiStyle.ellipsize(class_310.method_1551().field_1772, text, maxTextW);
			g.method_51433(class_310.method_1551().field_1772, text, this.method_46426() + 5, ry + (rowH() - 8) / 2,
					idx == selected ? 0xFFFF66BE : 0xFFFFFFFF, false);
		}
		if (options.size() > n) {
			// Example: 10 options, 4 rows of 20 give h 80 and barH max(8, 32) = 32; scroll 3 of a
			// maximum 6 puts barY at top + 48 * 3 / 6 = top + 24.
			int barH = Math.max(8, h * n / options.size());
			int barY = top + (h - barH) * scroll / Math.max(1, options.size() - n);
			g.method_25294(this.method_46426() + this.field_22758 - 3, top, this.method_46426() + this.field_22758 - 1,
					top + h, 0x33FFFFFF);
			g.method_25294(this.method_46426() + this.field_22758 - 3, barY, this.method_46426() + this.field_22758 - 1,
					barY + barH, 0xFFFF66BE);
		}
		if (hovered >= 0 && descriptions != null && hovered < descriptions.size()) {
			class_2561 d = descriptions.get(hovered);
			if (d != null) {
				class_310 mc = class_310.method_1551();
				// Wrap width is a third of method_4486(), kept between 160 and 260.
				int wrap = Math.min(260, Math.max(160, mc.method_22683().method_4486() / 3));
				g.method_51447(mc.field_1772, mc.field_1772.method_1728(d, wrap), mouseX, mouseY);
			}
		}
	}

	private boolean clickOverlay(double mouseX, double mouseY) {
		int n = visibleCount();
		int top = listTop();
		int h = n * rowH();
		if (mouseX < this.method_46426() || mouseX >= this.method_46426() + this.field_22758 || mouseY < top
				|| mouseY >= top + h) {
			// open is cleared before the button test, so any click outside the list closes it.
			open = null;
			return mouseX >= this.method_46426() && mouseX < this.method_46426() + this.field_22758
					&& mouseY >= this.method_46427() && mouseY < this.method_46427() + this.field_22759;
		}
		// Row under the cursor plus scroll gives the option; e.g. top 100, rowH 20, mouseY 147 and
		// scroll 3 give 2 + 3 = 5.
		int idx = (int) ((mouseY - top) / rowH()) + scroll;
		open = null;
		// Clicking the option already selected closes the list with no sound and no callback.
		if (idx >= 0 && idx < options.size() && idx != selected) {
			class_310.method_1551().method_1483()
					.method_4873(class_1109.method_47978(class_3417.field_15015, 1f));
			onSelect.accept(idx);
		}
		// Any click inside the list bounds counts as consumed, even when idx is out of range.
		return true;
	}

	@Override
	protected void method_47399(class_6382 builder) {
		this.method_37021(builder);
	}
}
