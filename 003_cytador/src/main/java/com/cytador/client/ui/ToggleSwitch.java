package com.cytador.client.ui;

import java.util.function.BooleanSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * Flat on/off switch — pill track tinted brass when on, neutral charcoal
 * when off, with a knob that jumps left/right with state (no animated
 * transition). Toggles on a single click anywhere in its bounds.
 */
public class ToggleSwitch extends class_339 {

	private static final int TRACK_W = 26;
	private static final int TRACK_H = 12;
	private static final int ON_COLOR = UiStyle.GOLD;
	private static final int OFF_COLOR = 0xFF3A3A3A;
	private static final int ON_COLOR_OFF_STATE = UiStyle.GOLD_DIM;
	private static final int OFF_COLOR_OFF_STATE = 0xFF262626;
	private static final int KNOB = 0xFFF0F0F0;
	private static final int KNOB_DISABLED = 0xFF6A6A6A;

	/**
	 * The state is read from the supplier every frame, and the switch holds none of its own.
	 * onToggle must change what the supplier returns, or the knob won't move.
	 */
	private final BooleanSupplier value;
	private final Runnable onToggle;

	public ToggleSwitch(int x, int y, int w, int h, class_2561 label,
			BooleanSupplier value, Runnable onToggle) {
		super(x, y, w, h, label);
		this.value = value;
		this.onToggle = onToggle;
	}

	@Override
	protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
		boolean on = value.getAsBoolean();
		class_327 font = class_310.method_1551().field_1772;

		// Row background + hairline border; mouseover brightens the frame.
		UiStyle.control(g, method_46426(), method_46427(), field_22758, field_22759, field_22763, method_49606(), false);

		// The track is right-aligned with a 5 px margin.
		int trackX = method_46426() + field_22758 - TRACK_W - 5;
		int trackY = method_46427() + (field_22759 - TRACK_H) / 2;

		// Text gets everything up to the track that's actually free.
		int maxTextW = (trackX - method_46426()) - 5 - 4;
		String text = method_25369().getString();
		if (font.method_1727(text) > maxTextW) {
			// Clamped so very narrow switches never request a negative width.
			text = font.method_27523(text, Math.max(0, maxTextW - 6)) + "…";
		}
		g.method_51433(font, text, method_46426() + 5,
				method_46427() + (field_22759 - 8) / 2,
				UiStyle.textColor(field_22763, false), false);

		// Rounded pill track.
		int track = field_22763
				? (on ? ON_COLOR : OFF_COLOR)
				: (on ? ON_COLOR_OFF_STATE : OFF_COLOR_OFF_STATE);
		pill(g, trackX, trackY, TRACK_W, TRACK_H, track);

		// Knob sits left or right depending on state.
		int knobSize = TRACK_H - 4;
		int knobX = on ? trackX + TRACK_W - knobSize - 2 : trackX + 2;
		pill(g, knobX, trackY + 2, knobSize, knobSize,
				field_22763 ? KNOB : KNOB_DISABLED);
	}

	/** Approximate a rounded rectangle with a plus-shape of fills — rects and
	 *  corner notches cut the corners. */
	private static void pill(class_332 g, int x, int y, int w, int h, int color) {
		// w and h need to be at least 4, otherwise the inner fills get inverted bounds.
		g.method_25294(x + 2, y, x + w - 2, y + h, color);      // horizontal bar
		g.method_25294(x + 1, y + 1, x + 2, y + h - 1, color);  // left notch
		g.method_25294(x + w - 2, y + 1, x + w - 1, y + h - 1, color);  // right notch
		g.method_25294(x, y + 2, x + 1, y + h - 2, color);      // left arm
		g.method_25294(x + w - 1, y + 2, x + w, y + h - 2, color);  // right arm
	}

	@Override
	public void method_25348(double mouseX, double mouseY) {
		// Any click inside the bounds toggles, whatever part was hit.
		onToggle.run();
	}

	@Override
	protected void method_47399(class_6382 out) {
		this.method_37021(out);
	}
}
