package com.cytador.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Shared look for the cytador UI: flat panels with a 1px border, corner
 * dots on hover/selection, and constant insets. All styling goes through here.
 */
public final class UiStyle {
	private UiStyle() {}

	/** The UI font. All text in the UI is rendered with it, so every label,
	 *  value and keycap is visibly consistent. */
	public static final Identifier UI_FONT =
		Identifier.fromNamespaceAndPath("astoutline", "ui");

	/** A string rendered in the UI font. */
	public static Component txt(String s) {
		// Every UI string carries the UI font style, and width() measures the same styled
		// component, so measured and drawn widths agree.
		return Component.literal(s).withStyle(st -> st.withFont(UI_FONT));
	}

	/** Width of {@code s} as rendered with the UI font. */
	public static int width(Font f, String s) {
		// Measures the styled component, not the bare string, so the width reflects the UI font's
		// glyphs rather than the default font's.
		return f.width(txt(s));
	}

	/** '…'-truncates {@code s} so its UI-font width fits {@code maxW}. */
	public static String ellipsize(Font f, String s, int maxW) {
		// A string that already fits is returned as is, with no ellipsis added.
		if (width(f, s) <= maxW) return s;
		String cut = s;
		// Drops one char at a time until text plus '…' fits. If even '…' alone is wider than maxW,
		// the loop stops at empty and the result is just '…'.
		while (!cut.isEmpty() && width(f, cut + "\u2026") > maxW)
			cut = cut.substring(0, cut.length() - 1);
		return cut + "\u2026";
	}

	// ── Palette ──────────────────────────────────────────────
	public static final int SCREEN_FADE   = 0x00000000; // none
	public static final int PANEL_BG      = 0xD6021F23; // translucent dark panel fill
	public static final int POPUP_BG      = 0xFF201F23; // opaque modal panel
	public static final int HEADER_BG     = 0x00000000; // headers are transparent
	public static final int PANEL_BORDER  = 0xFFBEBEBE; // light grey panel border
	public static final int ROW_STRIPE    = 0x0AFFFFFF; // very light row tint

	/** Horizontal text inset. */
	public static final int TEXT_INSET = 5;

	// ── Widgets ─────────────────────────────────────────────
	public static final int BTN_BG          = 0x4B000000; // translucent dark fill
	/**
	 * Hover keeps the normal fill, so hover shows only through the border colour in control().
	 */
	public static final int BTN_BG_HOVER    = 0x4B000000; // same fill on hover
	public static final int BTN_BG_DISABLED = 0xA7000000; // dim but the label still legible
	public static final int TRACK_BG        = 0x8C000000; // slider track (unfilled)
	public static final int BTN_BORDER       = 0xFF7C7C7C; // grey edge
	public static final int BTN_BORDER_HOVER = 0xFFFFFFFF; // pure white on hover
	public static final int BTN_BORDER_LIGHT = 0xFFBEBEBE; // lighter edge
	public static final int BTN_BORDER_DISABLED = 0xFF7C7C7C;
	public static final int TEXT          = 0xFFE0E0E0; // labels
	public static final int TEXT_DIM      = 0xFF969696; // secondary text
	public static final int TEXT_DISABLED = 0xFF7A7A7A; // readable yet clearly off
	public static final int VALUE         = 0xFFFFFFFF; // live values
	/** Accented labels and selected controls. */
	public static final int ACCENT        = 0xFFFF66BE;
	/** A darker variant of the accent. */
	public static final int ACCENT_DIM    = 0xFF7A3E5E;
	public static final int ACCENT_BG     = 0x2EFF66BE; // faint accent fill
	// Gold aliases — delegate to the accent.
	public static final int GOLD         = ACCENT;
	public static final int GOLD_DIM     = ACCENT_DIM;
	public static final int GOLD_BG      = ACCENT_BG;

	/** Noise sprite painted over every panel surface. */
	private static final Identifier PANEL_NOISE =
		Identifier.fromNamespaceAndPath("astoutline", "panel_noise");

	/** A filled panel with the noise overlay and a 1px border. */
	public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		g.fill(x, y, x + w, y + h, PANEL_BG);
		// Noise goes after the fill and before the border, so the border stays on top of it.
		g.blitSprite(PANEL_NOISE, x, y, w, h);
		border(g, x, y, w, h, 1, PANEL_BORDER);
	}

	/** An opaque popup panel with a 1px border. */
	public static void popup(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		g.fill(x, y, x + w, y + h, POPUP_BG);
		border(g, x, y, w, h, 1, PANEL_BORDER);
	}

	/** A 1px dot inset 2px into each corner of a rect. Does not extend past
	 *  the bounds. */
	public static void cornerDots(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
		// With w = 20 the dots fall at columns x+2 and x+17. That leaves a 1px gap inside a 1px
		// border on each side.
		g.fill(x + 2, y + 2, x + 3, y + 3, color);         // top-left
		g.fill(x + w - 3, y + 2, x + w - 2, y + 3, color);  // top-right
		g.fill(x + 2, y + h - 3, x + 3, y + h - 2, color);  // bottom-left
		g.fill(x + w - 3, y + h - 3, x + w - 2, y + h - 2, color);  // bottom-right
	}

	/** Draws nothing. */
	public static void brackets(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {}

	/** A rectangle outline of thickness {@code t}, no fill. */
	public static void border(GuiGraphicsExtractor g, int x, int y, int w, int h, int t, int color) {
		// The top and bottom strips span the full width. The side strips run only between them
		// (y+t to y+h-t), so no corner pixel is filled twice; a translucent colour would show
		// darker there.
		g.fill(x, y, x + w, y + t, color);
		g.fill(x, y + h - t, x + w, y + h, color);
		g.fill(x, y + t, x + t, y + h - t, color);
		g.fill(x + w - t, y + t, x + w, y + h - t, color);
	}

	/**
	 * A top band: the title centered in white, with a hairline below.
	 * Returns the y just below the hairline.
	 */
	public static int header(GuiGraphicsExtractor g, Font font, int x, int y, int h, int w, String title) {
		// (h - 8) / 2 centres an 8px line of text in the band, below a 1px top offset. With h = 12
		// the text sits at y + 3.
		g.text(font, txt(title), x + (w - width(font, title)) / 2,
			y + 1 + (h - 8) / 2, 0xFFFFFFFF, false);
		// The hairline is inset 1px on each side so it stays inside a panel border. For y = 0 and
		// h = 12 it fills row 13, and the method returns 14.
		g.fill(x + 1, y + 1 + h, x + w - 1, y + 1 + h + 1, PANEL_BORDER);
		return y + 1 + h + 1;
	}

	/**
	 * The control face shared by buttons, steppers and sliders: translucent
	 * fill + border, bright-on-hover, {@link #GOLD} when selected, dulled when
	 * disabled — so every clickable element answers hover/selection the same
	 * way.
	 */
	public static void control(GuiGraphicsExtractor g, int x, int y, int w, int h,
						boolean enabled, boolean hovered, boolean selected) {
		// Disabled wins over selected, and selected wins over hover, for both the fill and the
		// border.
		int bg = !enabled ? BTN_BG_DISABLED : selected ? GOLD_BG : BTN_BG;
		int border = !enabled ? BTN_BORDER_DISABLED : selected ? GOLD
			: (hovered ? BTN_BORDER_HOVER : BTN_BORDER);
		g.fill(x, y, x + w, y + h, bg);
		g.outline(x, y, w, h, border);
		// Corner dots on hover/selection, inside the rect.
		if (enabled && (hovered || selected))
			cornerDots(g, x, y, w, h, border);
	}

	/** Label/value color for a control: disabled dim, selected bright white,
	 *  normal light grey. */
	public static int textColor(boolean enabled, boolean selected) {
		return !enabled ? TEXT_DISABLED : selected ? 0xFFFFFFFF : TEXT;
	}

	/** A 1px horizontal separator line in the button border color. */
	public static void separator(GuiGraphicsExtractor g, int x, int y, int w) {
		g.fill(x, y, x + w, y + 1, BTN_BORDER);
	}
}
