package com.cytador.client.ui;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Centralised palette + surface treatment for the mod's config UI:
 * dark card, hairline borders and brass / gold accents.
 *
 * Surface stack (bottom → top):
 *   <ol>
 *     <li>{@link #SCREEN_FADE} — full-screen backdrop fade</li>
 *     <li>{@link #PANEL_BG} — main card body fill (near-black)</li>
 *     <li>{@link #HEADER_BG} + 1 px brass line — title row</li>
 *     <li>{@link #PANEL_BORDER} — 1 px hairline around the whole card</li>
 *   </ol>
 *
 * Accent:
 *   - {@link #GOLD} / {@link #GOLD_DIM} — brass accent for title text and
 *     selected/active states
 *   - {@link #GOLD_BG} — fill for selected controls
 *   - {@link #BTN_BORDER} / {@link #BTN_BORDER_HOVER} — neutral control
 *     outlines
 *   - {@link #BTN_BG} / {@link #BTN_BG_HOVER} — control fills
 */
public final class UiStyle {

    private UiStyle() {}

    // ---- Surface palette (canonical hex — one source of truth) ----

    /** Full-screen backdrop applied beneath a modal sheet. */
    public static final int SCREEN_FADE       = 0;

    // Card body is mostly opaque so text stays readable over the world.
    public static final int PANEL_BG          = 0xF00E0E0E;
    public static final int HEADER_BG         = 0xFF161616;
    public static final int PANEL_BORDER      = 0xFF4A4A4A; // 1 px hairline
    /**
     * White at alpha 0x12, meant to lighten alternate rows slightly.
     */
    public static final int ROW_STRIPE        = 0x12FFFFFF;

    /** Padding (left/right) for any text drawn directly inside a panel. */
    public static final int TEXT_INSET        = 5;

    /** Leg length of the brass L-brackets drawn at the panel corners. */
    private static final int BRACKET = 7;

    // Neutral control fill — warm-grey palette that lifts cleanly
    // against {@link #PANEL_BG}.
    public static final int BTN_BG            = 0xFF1B1B1B;
    public static final int BTN_BG_HOVER      = 0xFF2B2B2B;
    public static final int BTN_BG_DISABLED   = 0xFF141414;
    public static final int BTN_BORDER        = 0xFF5E5E5E;
    public static final int BTN_BORDER_HOVER  = 0xFF9A9A9A;
    public static final int BTN_BORDER_DISABLED = 0xFF303030;

    // Text
    public static final int TEXT              = 0xFFE6E6E6;
    public static final int TEXT_DIM          = 0xFF7A7A7A;
    public static final int TEXT_DISABLED     = 0xFF5A5A5A;
    public static final int VALUE             = 0xFFFFFFFF;

    // Accent (brass / antique gold) — section titles, selected/active states
    public static final int GOLD              = 0xFFD9B45B;
    public static final int GOLD_DIM          = 0xFF6B5628;
    public static final int GOLD_BG           = 0xFF2A2113;

    // ---- Surface drawing helpers ----

    /**
     * Main panel treatment: soft halo + fill + hairline border + corner
     * brackets.
     */
    public static void panel(class_332 g, int x, int y, int w, int h) {
        // Translucent 1 px halo just outside the card.
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0x444A4A4A);
        g.method_25294(x, y, x + w, y + h, PANEL_BG);
        // Order matters: the border goes over the fill, and the brackets go last so they sit on
        // top of the border.
        border(g, x, y, w, h, 1, PANEL_BORDER);
        brackets(g, x, y, w, h, GOLD);
    }

    /**
     * Four 2 px thick L-shaped accents sitting on the panel's corners.
     * Pure solid rects — no miter joints to handle, since the two
     * segments only need to be axis-aligned and meet at right angles.
     */
    public static void brackets(class_332 g, int x, int y, int w, int h, int color) {
        int t = 2; // line thickness
        for (int cx = 0; cx < 2; cx++) {
            for (int cy = 0; cy < 2; cy++) {
                int px = cx == 0 ? x : x + w - t;
                int py = cy == 0 ? y : y + h - t;
                // horizontal leg end / vertical leg end
                int hx = cx == 0 ? px + BRACKET : px + t - BRACKET;
                int vy = cy == 0 ? py + BRACKET : py + t - BRACKET;
                g.method_25294(Math.min(px, hx), py, Math.max(px + t, hx), py + t, color);
                g.method_25294(px, Math.min(py, vy), px + t, Math.max(py + t, vy), color);
            }
        }
    }

    /** Draw a hairline of thickness {@code t} around a rect. */
    public static void border(class_332 g, int x, int y, int w, int h, int t, int color) {
        // The left and right sides are inset by t, so corners aren't painted twice. This matters
        // with translucent colours.
        g.method_25294(x, y, x + w, y + t, color);             // top
        g.method_25294(x, y + h - t, x + w, y + h, color);     // bottom
        g.method_25294(x, y + t, x + t, y + h - t, color);     // left
        g.method_25294(x + w - t, y + t, x + w, y + h - t, color); // right
    }

    /**
     * Section header: dark strip with gold centred title text + a brass
     * underline.
     *
     * @return The y position just below the underline (i.e. the
     *         suggested first content row).
     */
    public static int header(class_332 g, class_327 font, int x, int y, int h, int w,
            String title) {
        // Inset 1 px so the strip sits inside the panel hairline. Example: y = 10, h = 14 gives
        // the strip 11..25, the underline 25..26, and a return value of 26.
        g.method_25294(x + 1, y + 1, x + w - 1, y + 1 + h, HEADER_BG);
        g.method_25294(x + 1, y + 1 + h, x + w - 1, y + 2 + h, GOLD_DIM);
        g.method_51433(font, title,
                x + (w - font.method_1727(title)) / 2, y + 1 + (h - 8) / 2,
                GOLD, false);
        return y + 2 + h;
    }

    /**
     * Generic button / row background — fill + hairline border. Use from
     * custom render paths that aren't using the vanilla button.
     */
    public static void control(class_332 g, int x, int y, int w, int h,
            boolean enabled, boolean hovered, boolean selected) {
        // Precedence is disabled, then selected, then hovered. A disabled control never shows
        // selected or hover styling.
        int bg = !enabled ? BTN_BG_DISABLED
                : selected ? GOLD_BG
                : hovered  ? BTN_BG_HOVER
                : BTN_BG;
        int border = !enabled ? BTN_BORDER_DISABLED
                : selected ? GOLD
                : hovered  ? BTN_BORDER_HOVER
                : BTN_BORDER;
        g.method_25294(x, y, x + w, y + h, bg);
        g.method_49601(x, y, w, h, border);
    }

    /** Pick the appropriate text colour for a control state. */
    public static int textColor(boolean enabled, boolean selected) {
        // Uses the same precedence as control, except hover doesn't change the text colour.
        if (!enabled) return TEXT_DISABLED;
        if (selected) return GOLD;
        return TEXT;
    }

    /** Thin hairline separator inside a card. */
    public static void separator(class_332 g, int x, int y, int w) {
        g.method_25294(x, y, x + w, y + 1, 0x33FFFFFF);
    }
}
