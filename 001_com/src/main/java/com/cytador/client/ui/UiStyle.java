package com.cytador.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared look for the configurator screens.
 *
 * <p>The language is flat: solid surfaces, 1-pixel crisp edges and neutral
 * grays. Controls carry a thin border that brightens on hover, with gold
 * reserved for the selected state.
 */
public final class UiStyle {
    private UiStyle() {}

    // ---- Surfaces ----
    public static final int SCREEN_FADE    = 0x00000000;
    public static final int PANEL_BG       = 0xF00E0E0E; // panel body
    public static final int HEADER_BG      = 0xFF161616; // header strip
    public static final int PANEL_BORDER   = 0xFF4A4A4A; // 1px crisp panel edge
    public static final int ROW_STRIPE     = 0x12FFFFFF; // faint zebra band

    // ---- Layout ----
    public static final int TEXT_INSET     = 5;          // label/caption inset from any container edge
    /** Length of the decorative panel corner brackets, in pixels. */
    private static final int BRACKET = 7;

    // ---- Controls ----
    public static final int BTN_BG            = 0xFF1B1B1B;
    public static final int BTN_BG_HOVER      = 0xFF2B2B2B;
    public static final int BTN_BG_DISABLED   = 0xFF141414;
    public static final int BTN_BORDER        = 0xFF5E5E5E; // brightens on hover
    public static final int BTN_BORDER_HOVER  = 0xFF9A9A9A;
    public static final int BTN_BORDER_DISABLED = 0xFF303030;

    // ---- Text ----
    public static final int TEXT           = 0xFFE6E6E6; // body / labels
    public static final int TEXT_DIM       = 0xFF7A7A7A; // captions, subtitles
    public static final int TEXT_DISABLED  = 0xFF5A5A5A;
    public static final int VALUE          = 0xFFFFFFFF; // cycled/changeable values

    // ---- Accents ----
    public static final int GOLD           = 0xFFD9B45B; // the selected state
    public static final int GOLD_DIM       = 0xFF6B5628; // dimmed gold (header rule)
    public static final int GOLD_BG        = 0xFF2A2113; // tinted fill behind a selected button

    /** The panel body. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Sits 1px outside the rect, so the visible body and border stay inside x..x+w.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0x444A4A4A); // soft contact edge behind the body
        g.fill(x, y, x + w, y + h, PANEL_BG);
        border(g, x, y, w, h, 1, PANEL_BORDER);
        brackets(g, x, y, w, h, GOLD);
    }

    /** Decorative 2px-thick corner brackets at a rect's corners. */
    public static void brackets(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Each corner has a 2×2 anchor with legs of BRACKET px running inward. Example: at the
        // top-right the horizontal leg spans x+w-7 to x+w.
        for (int cx = 0; cx < 2; cx++) {
            for (int cy = 0; cy < 2; cy++) {
                int px = cx == 0 ? x : x + w - 2;
                int py = cy == 0 ? y : y + h - 2;
                int hx = cx == 0 ? px + BRACKET : px + 2 - BRACKET;
                int vy = cy == 0 ? py + BRACKET : py + 2 - BRACKET;
                g.fill(Math.min(px, hx), py, Math.max(px + 2, hx), py + 2, color); // horizontal leg
                g.fill(px, Math.min(py, vy), px + 2, Math.max(py + 2, vy), color); // vertical leg
            }
        }
    }

    /** Border of thickness {@code t} drawn inside the rect. */
    public static void border(GuiGraphics g, int x, int y, int w, int h, int t, int color) {
        // Top and bottom strips span the full width; the sides fill only between them, so corners
        // are not drawn twice and translucent colours do not double up.
        g.fill(x, y, x + w, y + t, color);
        g.fill(x, y + h - t, x + w, y + h, color);
        g.fill(x, y + t, x + t, y + h - t, color);
        g.fill(x + w - t, y + t, x + w, y + h - t, color);
    }

    /**
     * Tinted title strip: a flat fill with a solid 1px gold rule under it.
     * Returns the y where the body below begins.
     */
    public static int header(GuiGraphics g, Font font, int x, int y, int h, int w, String title) {
        // Inset 1px so the strip sits inside a 1px panel border.
        g.fill(x + 1, y + 1, x + w - 1, y + 1 + h, HEADER_BG);
        g.fill(x + 1, y + 1 + h, x + w - 1, y + 2 + h, GOLD_DIM); // one crisp gold rule, no glow
        g.drawString(font, title, x + (w - font.width(title)) / 2,
            y + 1 + (h - 8) / 2, GOLD, false);
        // Body starts below border, strip and rule. Example: h = 20 returns y + 22.
        return y + 2 + h;
    }

    /**
     * Flat control body + 1px border — for buttons the widget system doesn't draw.
     * {@code selected} uses a gold border over a gold-tinted fill; disabled
     * controls render dark with a dim border.
     */
    public static void control(GuiGraphics g, int x, int y, int w, int h,
                               boolean enabled, boolean hovered, boolean selected) {
        // Precedence: disabled over selected over hovered. A selected control shows no hover
        // change.
        int bg = !enabled ? BTN_BG_DISABLED
            : selected ? GOLD_BG
            : hovered ? BTN_BG_HOVER
            : BTN_BG;
        int border = !enabled ? BTN_BORDER_DISABLED
            : selected ? GOLD
            : hovered ? BTN_BORDER_HOVER
            : BTN_BORDER;
        g.fill(x, y, x + w, y + h, bg);
        g.renderOutline(x, y, w, h, border);
    }

    /** Standard label color for a button state. */
    public static int textColor(boolean enabled, boolean selected) {
        // Same precedence as control(): disabled first, then selected.
        return !enabled ? TEXT_DISABLED : (selected ? GOLD : TEXT);
    }

    /** Faint horizontal separator for spacing inside panels. */
    public static void separator(GuiGraphics g, int x, int y, int w) {
        g.fill(x, y, x + w, y + 1, 0x33FFFFFF);
    }
}
