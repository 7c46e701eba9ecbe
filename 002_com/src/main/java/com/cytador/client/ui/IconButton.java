/*
 * Implements a square button that runs a Runnable when activated and draws either a pixel icon or
 * a scaled text glyph centred on it. Rendering first tries drawIcon, which handles the two arrow
 * glyphs from the RESET_ARROW grid; any other glyph is measured with the client font, scaled and
 * shifted down by yNudge.
 */
package com.cytador.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/** Bouton-icône carré : glyphe centré, ou flèche de reset dessinée en pixels pour ← et ↺. */
public class IconButton extends class_339 {
	private final String glyph;
	/**
	 * Multiplier for the glyph when drawn as text; the pixel icon ignores it.
	 */
	private final float scale;
	/**
	 * Added to drawY after centring; the six-argument constructor passes 0.
	 */
	private final float yNudge;
	private final Runnable onPress;

	public IconButton(int x, int y, int size, String glyph, float scale, Runnable onPress) {
		this(x, y, size, glyph, scale, 0f, onPress);
	}

	public IconButton(int x, int y, int size, String glyph, float scale, float yNudge, Runnable onPress) {
		// Passes size twice so the control is square.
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
		this.method_37021(builder);
	}

	@Override
	public void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
		UiStyle.control(g, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759,
				this.field_22763, this.method_49606(), false);
		int color = UiStyle.textColor(this.field_22763, false);
		// The pixel icon replaces the text glyph entirely when it applies.
		if (drawIcon(g, color))
			return;
		class_327 font = class_310.method_1551().field_1772;
		// One unit is taken off each measurement before scaling; a glyph 7 wide at scale 2 gives
		// gw 12, which in a control of 20 puts drawX 4 from the left.
		float gw = (UiStyle.width(font, glyph) - 1) * scale;
		float gh = (font.field_2000 - 1) * scale;
		float drawX = this.method_46426() + (this.field_22758 - gw) / 2f;
		float drawY = this.method_46427() + (this.field_22759 - gh) / 2f + yNudge;
		g.method_51448().method_22903();
		g.method_51448().method_46416(drawX, drawY, 0f);
		g.method_51448().method_22905(scale, scale, 1f);
		// Drawn at 0,0 because the g.method_51448() calls just above receive drawX, drawY and the
		// scale.
		g.method_51439(font, UiStyle.txt(glyph), 0, 0, color, false);
		g.method_51448().method_22909();
	}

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
			"...#####..."
	};

	/** Dessine RESET_ARROW pixel par pixel pour ← et ↺ ; @return false pour les autres glyphes. */
	private boolean drawIcon(class_332 g, int color) {
		if (!"←".equals(glyph) && !"↺".equals(glyph))
			return false;
		// Width is read from the first row only while the inner loop uses each row's own length,
		// so rows must match for the icon to stay centred.
		int w = RESET_ARROW[0].length();
		int h = RESET_ARROW.length;
		// Integer centring: the 11-wide grid in a control of 20 starts 4 in.
		int ox = this.method_46426() + (this.field_22758 - w) / 2;
		int oy = this.method_46427() + (this.field_22759 - h) / 2;
		for (int y = 0; y < h; y++) {
			String row = RESET_ARROW[y];
			for (int x = 0; x < row.length(); x++) {
				if (row.charAt(x) == '#')
					g.method_25294(ox + x, oy + y, ox + x + 1, oy + y + 1, color);
			}
		}
		return true;
	}
}
