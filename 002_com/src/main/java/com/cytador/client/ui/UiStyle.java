package com.cytador.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Shared visual language for the in-game overlays and config screen:
 * dark translucent panels with a thin light border, accent colours for selection,
 * text in the UI font via {@link #txt}, and a common control style. Screens draw on {@code class_332}.
 */
public final class UiStyle {
    private UiStyle() {}

    /**
     * SCREEN_FADE and HEADER_BG have a zero alpha byte, so fills drawn with them leave the
     * background unchanged.
     */
    public static final int SCREEN_FADE   = 0x00000000;
    public static final int PANEL_BG      = 0xD6201F23;
    public static final int POPUP_BG      = 0xFF201F23;
    public static final int HEADER_BG     = 0x00000000;
    public static final int PANEL_BORDER  = 0xFFBEBEBE;
    public static final int ROW_STRIPE    = 0x0AFFFFFF;
    public static final int TEXT_INSET    = 5;

    public static final int BTN_BG        = 0x4B000000;
    public static final int BTN_BG_HOVER  = 0x4B000000;
    public static final int BTN_BG_DISABLED = 0xA7000000;
    public static final int TRACK_BG      = 0x8C000000;
    public static final int BTN_BORDER       = 0xFF7C7C7C;
    public static final int BTN_BORDER_HOVER = 0xFFFFFFFF;
    public static final int BTN_BORDER_LIGHT = 0xFFBEBEBE;
    public static final int BTN_BORDER_DISABLED = 0xFF7C7C7C;

    public static final int TEXT          = 0xFFE0E0E0;
    public static final int TEXT_DIM      = 0xFF969696;
    public static final int TEXT_DISABLED = 0xFF7A7A7A;
    public static final int VALUE         = 0xFFFFFFFF;

    public static final int ACCENT        = 0xFFFF66BE;
    public static final int ACCENT_DIM    = 0xFF7A3E5E;
    public static final int ACCENT_BG     = 0x2EFF66BE;

    /**
     * The GOLD constants hold the same values as the ACCENT constants, so either name draws the
     * same colour.
     */
    public static final int GOLD          = 0xFFFF66BE;
    public static final int GOLD_DIM      = 0xFF7A3E5E;
    public static final int GOLD_BG       = 0x2EFF66BE;

    /** Font used for all UI text. */
    public static final net.minecraft.class_2960 UI_FONT = net.minecraft.class_2960.method_60655("astoutline", "ui");

    /**
     * All UI text should go through this method so that drawn and measured widths come from the
     * same font.
     */
    public static class_2561 txt(String text) {
        return class_2561.method_43470(text).method_27694(st -> st.method_27704(UI_FONT));
    }

    /** Text width measured in the UI font the screens actually render with. */
    public static int width(class_327 f, String text) {
        return f.method_27525(txt(text));
    }

    public static String ellipsize(class_327 f, String text, int maxW) {
        // If the text already fits, it is returned unchanged and no ellipsis is added.
        if (width(f, text) <= maxW) return text;
        String cut = text;
        while (!cut.isEmpty() && width(f, cut + "…") > maxW) cut = cut.substring(0, cut.length() - 1);
        // If not even the ellipsis fits, the loop empties the string and "…" is returned alone,
        // which can still be wider than maxW.
        return cut + "…";
    }

    private static final net.minecraft.class_2960 PANEL_NOISE =
            net.minecraft.class_2960.method_60655("astoutline", "panel_noise");

    public static void panel(class_332 g, int x, int y, int w, int h) {
        // Draw order matters here. The fill goes first, then the noise is tiled over it, then the
        // border is drawn last so it sits on top of both.
        g.method_25294(x, y, x + w, y + h, PANEL_BG);
        // tiling noise texture over the translucent fill
        g.method_52706(PANEL_NOISE, x, y, w, h);
        border(g, x, y, w, h, 1, PANEL_BORDER);
    }

    public static void popup(class_332 g, int x, int y, int w, int h) {
        g.method_25294(x, y, x + w, y + h, POPUP_BG);
        // opaque fill for menus floating over the panel
        border(g, x, y, w, h, 1, PANEL_BORDER);
    }

    /** Small 1px "detached pixel" accents near each corner — drawn by {@link #control} for accented fields. */
    public static void cornerDots(class_332 g, int x, int y, int w, int h, int color) {
        // Each dot is 1×1 pixel and sits 2 pixels in from its corner. For w=20, the dots land at
        // columns x+2 and x+17.
        g.method_25294(x + 2,         y + 2,         x + 3,     y + 3,     color);
        g.method_25294(x + w - 3,     y + 2,         x + w - 2, y + 3,     color);
        g.method_25294(x + 2,         y + h - 3,     x + 3,     y + h - 2, color);
        g.method_25294(x + w - 3,     y + h - 3,     x + w - 2, y + h - 2, color);
    }

    /** No-op; kept for callers. */
    public static void brackets(class_332 g, int x, int y, int w, int h, int color) { }

    public static void border(class_332 g, int x, int y, int w, int h, int t, int color) {
        // The top and bottom bars span the full width. The side bars run only from y+t to y+h-t,
        // so no pixel is filled twice and translucent colours do not darken at the corners.
        g.method_25294(x, y, x + w, y + t, color);
        g.method_25294(x, y + h - t, x + w, y + h, color);
        g.method_25294(x, y + t, x + t, y + h - t, color);
        g.method_25294(x + w - t, y + t, x + w, y + h - t, color);
    }

    /** Centred title with a one-pixel rule underneath; returns the Y where content should continue. */
    public static int header(class_332 g, class_327 font, int x, int y, int h, int w, String title) {
        g.method_51439(font, txt(title), x + (w - width(font, title)) / 2,
                y + 1 + (h - 8) / 2, 0xFFFFFFFF, false);
        // The rule is inset 1 pixel from each side of the header.
        g.method_25294(x + 1, y + 1 + h, x + w - 1, y + 2 + h, PANEL_BORDER);
        return y + 2 + h;
    }

    public static void control(class_332 g, int x, int y, int w, int h, boolean enabled, boolean hovered, boolean selected) {
        // Disabled controls get a darker fill and a dim border.
        int bg = !enabled ? BTN_BG_DISABLED : selected ? UiStyle.ACCENT_BG : BTN_BG;
        // Precedence is disabled, then selected, then hovered. A disabled control never shows the
        // accent colour.
        int border = !enabled ? BTN_BORDER_DISABLED
                : selected ? UiStyle.ACCENT : (hovered ? BTN_BORDER_HOVER : BTN_BORDER);
        g.method_25294(x, y, x + w, y + h, bg);
        g.method_49601(x, y, w, h, border);
        // Corner dots are drawn only on enabled controls, in the border colour.
        if (enabled && (hovered || selected)) cornerDots(g, x, y, w, h, border);
    }

    public static int textColor(boolean enabled, boolean selected) {
        return !enabled ? TEXT_DISABLED : (selected ? VALUE : TEXT);
    }

    /** Hairline divider across a content column. */
    public static void separator(class_332 g, int x, int y, int w) {
        g.method_25294(x, y, x + w, y + 1, BTN_BORDER);
    }
}
