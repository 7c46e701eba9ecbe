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

/**
 * Styled, scrollable dropdown: collapsed it shows the name, the current
 * value and an arrow; open it shows the option list with wheel scrolling
 * and hover highlight. Only one dropdown is open at a time, tracked in a
 * static field so the screen can route rendering, clicks and scrolling to it.
 */
public class Dropdown extends class_339 {

    /**
     * At most one open instance; opening another simply replaces it, and the static methods route
     * rendering, clicks and scrolling to it.
     */
    private static Dropdown open;

    private final List<class_2561> options;
    private final int selected;
    private final IntConsumer onSelect;
    private final int maxVisible;
    private int scroll;
    private final String name;
    private List<class_2561> descriptions;

    public Dropdown(int x, int y, int w, int h, String name, List<class_2561> options,
                    int selected, int maxVisible, IntConsumer onSelect) {
        // An empty option list gets empty text instead of indexing into nothing.
        super(x, y, w, h, options.isEmpty() ? class_2561.method_43473()
                : options.get(class_3532.method_15340(selected, 0, options.size() - 1)));
        this.name = name;
        this.options = options;
        // The Math.max keeps the upper bound at 0 for an empty list.
        this.selected = class_3532.method_15340(selected, 0, Math.max(0, options.size() - 1));
        // At least one row, so the list height and scroll range are never zero.
        this.maxVisible = Math.max(1, maxVisible);
        this.onSelect = onSelect;
    }

    public Dropdown withDescriptions(List<class_2561> descriptions) {
        this.descriptions = descriptions;
        return this;
    }

    /** Closes any open dropdown. */
    public static void closeAny() {
        open = null;
    }

    public static boolean isAnyOpen() {
        return open != null;
    }

    /** Renders the open dropdown's list above the layout (topmost pass). */
    public static void renderOpen(class_332 g, int mouseX, int mouseY) {
        if (open != null)
            open.renderOverlay(g, mouseX, mouseY);
    }

    /** Clicks go to the open dropdown first, so list rows win the overlap. */
    public static boolean clickOpen(double mouseX, double mouseY) {
        return open != null && open.clickOverlay(mouseX, mouseY);
    }

    /** Scrolls the open dropdown's list; true when it consumed the wheel. */
    public static boolean scrollOpen(double delta) {
        // Scrolls only when options outnumber rows, one row per wheel event whatever the delta;
        // positive delta moves up. E.g. 12 options and 5 rows allow a scroll of 0..7.
        if (open != null && open.options.size() > open.maxVisible) {
            open.scroll = class_3532.method_15340(open.scroll - (int) Math.signum(delta), 0,
                    open.options.size() - open.maxVisible);
            return true;
        }
        return false;
    }

    private int rowH() {
        // Collapsed and expanded rows are the same height.
        return field_22759;
    }

    private int visibleCount() {
        return Math.min(maxVisible, options.size());
    }

    /**
     * Opens below the field when the list fits on screen there, otherwise
     * above it (clamped to the top of the screen).
     */
    private int listTop() {
        int belowTop = method_46427() + field_22759;
        int screenH = class_310.method_1551().method_22683().method_4502();
        int needed = visibleCount() * rowH();
        // E.g. a field at y 200 and height 20 with 8 rows needs 160px; with a 360px screen, 220 +
        // 160 > 360, so the list opens above at y 40.
        return belowTop + needed <= screenH ? belowTop : Math.max(0, method_46427() - needed);
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        UiStyle.control(g, method_46426(), method_46427(), field_22758, field_22759, this.field_22763, method_49606(), open == this);
        int textColor = UiStyle.textColor(this.field_22763, open == this);
        class_327 font = class_310.method_1551().field_1772;
        int ty = method_46427() + (field_22759 - 8) / 2;
        // name on the left
        g.method_51433(font, name, method_46426() + 5, ty,
                   UiStyle.textColor(this.field_22763, false), false);
        String value = options.isEmpty() ? "" : options.get(selected).getString();
        int nameW = font.method_1727(name);
        // Room for the value after the name, the arrow column and the margins; overflow is cut
        // with 6px kept for the ellipsis.
        int maxValueW = field_22758 - 14 - nameW - 10;
        if (font.method_1727(value) > maxValueW)
            value = font.method_27523(value, Math.max(0, maxValueW - 6)) + "\u2026";
        // value right-aligned: white at rest, accent when open, grey when inactive
        g.method_51433(font, value, method_46426() + field_22758 - 11 - 5 - font.method_1727(value), ty,
                   this.field_22763 ? (open == this ? 0xFFD9B45B : 0xFFFFFFFF) : 0xFF5A5A5A, false);
        g.method_51433(font, open == this ? "\u25B2" : "\u25BC", method_46426() + field_22758 - 9, ty, textColor, false);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        // Every toggle starts the list at its first row.
        open = open == this ? null : this; // toggle; opening this one evicts any other
        scroll = 0;
    }

    private void renderOverlay(class_332 g, int mouseX, int mouseY) {
        int hovered = -1;
        int n = visibleCount();
        int top = listTop();
        int h = n * rowH();
        UiStyle.panel(g, method_46426(), top, field_22758, h);
        for (int i = 0; i < n; i++) {
            int idx = i + scroll;
            // Guards rows past the end of the list even though the scroll clamp should keep them
            // in range.
            if (idx >= options.size())
                break;
            int ry = top + i * rowH();
            boolean hov = mouseX >= method_46426() && mouseX < method_46426() + field_22758
                          && mouseY >= ry && mouseY < ry + rowH();
            if (hov) {
                hovered = idx;
                // subtle grey hover highlight
                g.method_25294(method_46426() + 1, ry, method_46426() + field_22758 - 1, ry + rowH(), 0xFF2B2B2B);
            } else if (idx == selected) {
                // subtle tint for the current selection
                g.method_25294(method_46426() + 1, ry, method_46426() + field_22758 - 1, ry + rowH(), 0xFF2A2113);
            }
            String text = options.get(idx).getString();
            int maxTextW = field_22758 - 10;
            if (class_310.method_1551().field_1772.method_1727(text) > maxTextW)
                text = class_310.method_1551().field_1772.method_27523(text, maxTextW - 6) + "\u2026";
            g.method_51433(class_310.method_1551().field_1772, text, method_46426() + 5,
                       ry + (rowH() - 8) / 2, idx == selected ? 0xFFD9B45B : 0xFFFFFFFF, false);
        }
        if (options.size() > n) {
            // The thumb is proportional with a minimum of 8px; e.g. h 100, 5 rows and 20 options
            // give 25px, moving over 75px across scroll 0..15.
            int barH = Math.max(8, h * n / options.size());
            int barY = top + (h - barH) * scroll / Math.max(1, options.size() - n);
            g.method_25294(method_46426() + field_22758 - 3, top, method_46426() + field_22758 - 1, top + h, 0x33FFFFFF);
            g.method_25294(method_46426() + field_22758 - 3, barY, method_46426() + field_22758 - 1, barY + barH, 0xFFD9B45B);
        }
        // description tooltip for the hovered row
        if (hovered >= 0 && descriptions != null && hovered < descriptions.size()) {
            class_2561 d = descriptions.get(hovered);
            if (d != null) {
                class_310 mc = class_310.method_1551();
                int wrap = Math.min(260, Math.max(160, mc.method_22683().method_4486() / 3));
                g.method_51447(mc.field_1772, mc.field_1772.method_1728(d, wrap), mouseX, mouseY);
            }
        }
    }

    private boolean clickOverlay(double mouseX, double mouseY) {
        int n = visibleCount();
        int top = listTop();
        int h = n * rowH();
        // A click outside the rows closes the list; consuming a click on the field itself keeps
        // that click from toggling the list open again.
        if (mouseX < method_46426() || mouseX >= method_46426() + field_22758 || mouseY < top || mouseY >= top + h) {
            open = null;
            // clicking the field itself just closes; anything else passes through
            return mouseX >= method_46426() && mouseX < method_46426() + field_22758
                   && mouseY >= method_46427() && mouseY < method_46427() + field_22759;
        }
        int row = (int) ((mouseY - top) / rowH());
        int idx = row + scroll;
        // Closed before onSelect runs, so the callback sees no open dropdown.
        open = null;
        // Re-picking the current row only closes. selected is final, so the shown value changes
        // only when a new Dropdown is built.
        if (idx >= 0 && idx < options.size() && idx != selected) {
            class_310.method_1551().method_1483()
                    .method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
            onSelect.accept(idx);
        }
        return true;
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
