/*
 * Draws a labelled selector button and, when clicked, a list overlay of options. Open state lives
 * in one static field shared by every instance, so at most one list is open at a time and opening
 * another replaces it. The overlay is drawn, clicked and scrolled only through the static
 * renderOpen, clickOpen and scrollOpen, so the host screen must route those events to them. The
 * selected index is fixed for the widget's life; choosing an item only reports the new index
 * through onSelect.
 */
package com.cytador.client.ui;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Dropdown: a button showing the current selection that opens a click-to-select
 * list overlay. The list scrolls when it has more options than fit, and selecting
 * a different item fires the callback and closes the list.
 */
public class Dropdown extends AbstractWidget {
    /**
     * The one dropdown whose list is showing, or null.
     */
    private static Dropdown open;

    private final List<Component> options;
    private final int selected;
    private final IntConsumer onSelect;
    private final int maxVisible;
    private int scroll;
    private final String name;
    private List<Component> descriptions;

    public Dropdown(int x, int y, int w, int h, String name, List<Component> options, int selected,
                    int maxVisible, IntConsumer onSelect) {
        // The button message is the selected option, clamped into range, and is what the default
        // narration reads; an empty list gives an empty message.
        super(x, y, w, h, options.isEmpty() ? Component.empty() : options.get(Mth.clamp(selected, 0, options.size() - 1)));
        this.name = name;
        this.options = options;
        // Math.max keeps this at 0 for an empty list, where the clamp range would otherwise be 0
        // to -1.
        this.selected = Mth.clamp(selected, 0, Math.max(0, options.size() - 1));
        this.maxVisible = Math.max(1, maxVisible);
        this.onSelect = onSelect;
    }

    /**
     * Descriptions are matched to options by index and shown as a tooltip over the hovered row; a
     * missing or null entry shows nothing.
     */
    public Dropdown withDescriptions(List<Component> descriptions) {
        this.descriptions = descriptions;
        return this;
    }

    public static void closeAny() { open = null; }
    public static boolean isAnyOpen() { return open != null; }

    /** Draws the overlay of the currently open dropdown, if any. */
    public static void renderOpen(GuiGraphics g, int mouseX, int mouseY) {
        if (open != null) open.renderOverlay(g, mouseX, mouseY);
    }

    /** Handles a click against the open dropdown, if any. true = consumed. */
    public static boolean clickOpen(double mouseX, double mouseY) {
        return open != null && open.clickOverlay(mouseX, mouseY);
    }

    public static boolean scrollOpen(double delta) {
        if (open != null && open.options.size() > open.maxVisible) {
            // Positive delta scrolls up one row per event. With 12 options and maxVisible 5,
            // scroll stays within 0 to 7.
            open.scroll = Mth.clamp(open.scroll - (int) Math.signum(delta), 0, open.options.size() - open.maxVisible);
            return true;
        }
        return false;
    }

    private int rowH() { return height; }
    private int visibleCount() { return Math.min(maxVisible, options.size()); }

    /** Where the open list is drawn: below if it fits on-screen, otherwise above the button. */
    private int listTop() {
        int belowTop = getY() + height;
        int screenH = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        int needed = visibleCount() * rowH();
        return belowTop + needed <= screenH ? belowTop : Math.max(0, getY() - needed);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        UiStyle.control(g, getX(), getY(), width, height, active, isHovered(), open == this);
        int textColor = UiStyle.textColor(active, open == this);
        Font font = Minecraft.getInstance().font;
        int ty = getY() + (height - 8) / 2;
        g.drawString(font, name, getX() + 5, ty, UiStyle.textColor(active, false), false);
        String value = options.isEmpty() ? "" : options.get(selected).getString();
        int nameW = font.width(name);
        int chevronW = 14;
        // The value gets the width left after the name, the chevron and padding, and is cut with
        // an ellipsis when longer.
        int maxValueW = width - chevronW - nameW - 10;
        if (font.width(value) > maxValueW) value = font.plainSubstrByWidth(value, Math.max(0, maxValueW - 6)) + "\u2026";
        g.drawString(font, value, getX() + width - 11 - 5 - font.width(value), ty,
            active ? (open == this ? -2509733 : 0xFFFFFFFF) : -10855846, false);
        g.drawString(font, open == this ? "\u25B2" : "\u25BC", getX() + width - 9, ty, textColor, false);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Clicking the open dropdown's button closes it; clicking another dropdown's button moves
        // the open state to it. Scroll resets so the list always opens at the top.
        open = open == this ? null : this;
        scroll = 0;
    }

    private void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {
        int hovered = -1;
        int n = visibleCount();
        int top = listTop();
        int h = n * rowH();
        UiStyle.panel(g, getX(), top, width, h);
        for (int i = 0; i < n; i++) {
            int idx = i + scroll;
            if (idx >= options.size()) break;
            int ry = top + i * rowH();
            boolean hov = mouseX >= getX() && mouseX < getX() + width && mouseY >= ry && mouseY < ry + rowH();
            // The hover highlight takes priority over the selected-row highlight.
            if (hov) {
                hovered = idx;
                g.fill(getX() + 1, ry, getX() + width - 1, ry + rowH(), -13948117);
            } else if (idx == selected) {
                g.fill(getX() + 1, ry, getX() + width - 1, ry + rowH(), -14016237);
            }
            String text = options.get(idx).getString();
            int maxTextW = width - 10;
            if (Minecraft.getInstance().font.width(text) > maxTextW) text = Minecraft.getInstance().font.plainSubstrByWidth(text, maxTextW - 6) + "\u2026";
            g.drawString(Minecraft.getInstance().font, text, getX() + 5, ry + (rowH() - 8) / 2, idx == selected ? -2509733 : -1, false);
        }
        if (options.size() > n) {
            // The scrollbar thumb is proportional with an 8-pixel minimum. With h 100, 5 visible
            // and 12 options, barH is 41, and at scroll 7 barY is top + 59, the bottom end.
            int barH = Math.max(8, h * n / options.size());
            int barY = top + (h - barH) * scroll / Math.max(1, options.size() - n);
            g.fill(getX() + width - 3, top, getX() + width - 1, top + h, 872415231);
            g.fill(getX() + width - 3, barY, getX() + width - 1, barY + barH, -2509733);
        }
        if (hovered >= 0 && descriptions != null && hovered < descriptions.size()) {
            Component d = descriptions.get(hovered);
            if (d != null) {
                Minecraft mc = Minecraft.getInstance();
                // Tooltip wrap width is a third of the screen, kept between 160 and 260.
                int wrap = Math.min(260, Math.max(160, mc.getWindow().getGuiScaledWidth() / 3));
                g.renderTooltip(mc.font, mc.font.split(d, wrap), mouseX, mouseY);
            }
        }
    }

    private boolean clickOverlay(double mouseX, double mouseY) {
        int n = visibleCount();
        int top = listTop();
        int h = n * rowH();
        // A click outside the list always closes it.
        if (mouseX < getX() || mouseX >= getX() + width || mouseY < top || mouseY >= top + h) {
            open = null;
            // A click on the dropdown's own button is consumed, so closing the
            // list here isn't undone by the button reopening it.
            return mouseX >= getX() && mouseX < getX() + width && mouseY >= getY() && mouseY < getY() + height;
        }
        int idx = (int) ((mouseY - top) / rowH()) + scroll;
        open = null;
        // Choosing the already-selected row only closes the list, with no sound and no callback.
        if (idx >= 0 && idx < options.size() && idx != selected) {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            onSelect.accept(idx);
        }
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) { defaultButtonNarrationText(out); }
}
