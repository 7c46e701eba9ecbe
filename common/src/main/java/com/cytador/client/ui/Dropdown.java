package com.cytador.client.ui;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Custom dropdown: inline flat button + overlay with mouse-wheel scrolling when there are
 * more options than {@code maxVisible}. {@code onSelect} receives the index; it only runs
 * when a different value is chosen.
 */
public class Dropdown extends AbstractWidget {
    private static Dropdown open;

    private final List<Component> options;
    private final int selected;
    private final IntConsumer onSelect;
    private final int maxVisible;
    private int scroll;
    // Name shown on the button itself; the current value goes on the right.
    private final String name;

    private List<Component> descriptions;

    public Dropdown(int x, int y, int w, int h, String name, List<Component> options, int selected, int maxVisible,
            IntConsumer onSelect) {
        super(x, y, w, h, options.isEmpty() ? Component.empty()
                : options.get(Mth.clamp(selected, 0, options.size() - 1)));
        this.name = name;
        this.options = options;
        this.selected = Mth.clamp(selected, 0, Math.max(0, options.size() - 1));
        this.maxVisible = Math.max(1, maxVisible);
        this.onSelect = onSelect;
    }

    /** Hover description for each option (used by the overlay's tooltip). */
    public Dropdown withDescriptions(List<Component> descriptions) {
        this.descriptions = descriptions;
        return this;
    }

    /** Closes the open dropdown, if any. */
    public static void closeAny() {
        open = null;
    }

    public static boolean isAnyOpen() {
        return open != null;
    }

    /** Draws the open overlay last (above everything). */
    public static void renderOpen(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (open != null) {
            open.renderOverlay(g, mouseX, mouseY);
        }
    }

    /** Handles a click while open; returns whether it was consumed (overlay or closing). */
    public static boolean clickOpen(double mouseX, double mouseY) {
        return open != null && open.clickOverlay(mouseX, mouseY);
    }

    /** Scrolls the open list. */
    public static boolean scrollOpen(double delta) {
        if (open != null && open.options.size() > open.maxVisible) {
            open.scroll = Mth.clamp(open.scroll - (int) Math.signum(delta), 0,
                    open.options.size() - open.maxVisible);
            return true;
        }
        return false;
    }

    private int rowH() {
        return this.height;
    }

    private int visibleCount() {
        return Math.min(maxVisible, options.size());
    }

    /** Top of the overlay: below when there is room in the window, otherwise above. */
    private int listTop() {
        int belowTop = this.getY() + this.height;
        int screenH = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        int needed = visibleCount() * rowH();
        return belowTop + needed <= screenH ? belowTop : Math.max(0, this.getY() - needed);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        UiStyle.control(g, this.getX(), this.getY(), this.width, this.height,
                this.active, this.isHovered(), open == this);
        // Label on the left, value on the right; the ▼/▲ indicates the state.
        int textColor = UiStyle.textColor(this.active, open == this);
        Font font = Minecraft.getInstance().font;
        int ty = this.getY() + (this.height - 8) / 2;
        // Label follows the ACTIVE state (name dimmed when disabled, like any button).
        g.text(font, UiStyle.txt(name), this.getX() + 5, ty, UiStyle.textColor(this.active, false), false);
        // Value anchored at the right next to the ▼; its width is limited so it never
        // reaches the label.
        String value = options.isEmpty() ? "" : options.get(selected).getString();
        int nameW = UiStyle.width(font, name);
        int maxValueW = this.width - 14 - nameW - 10; // space between label and ▼
        value = UiStyle.ellipsize(font, value, maxValueW);
        g.text(font, UiStyle.txt(value),
                this.getX() + this.width - 11 - 5 - UiStyle.width(font, value), ty,
                this.active ? (open == this ? 0xFFFF66BE : 0xFFFFFFFF) : 0xFF7A7A7A, false);
        g.text(font, open == this ? "▲" : "▼", this.getX() + this.width - 9, ty, textColor, false);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        open = open == this ? null : this;
        scroll = 0;
    }

    private void renderOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int hovered = -1;
        int n = visibleCount();
        int top = listTop();
        int h = n * rowH();
        // Floating panel, ONE piece.
        UiStyle.popup(g, this.getX(), top, this.width, h);
        for (int i = 0; i < n; i++) {
            int idx = i + scroll;
            if (idx >= options.size()) {
                break;
            }
            int ry = top + i * rowH();
            boolean hov = mouseX >= this.getX() && mouseX < this.getX() + this.width
                    && mouseY >= ry && mouseY < ry + rowH();
            if (hov) {
                hovered = idx;
                g.fill(this.getX() + 1, ry, this.getX() + this.width - 1, ry + rowH(),
                        0x33FFFFFF);
            }
            else if (idx == selected) {
                // Selected: own translucent pink tint + pink text.
                g.fill(this.getX() + 1, ry, this.getX() + this.width - 1, ry + rowH(),
                        0x2EFF66BE);
            }
            String text = options.get(idx).getString();
            // Truncates over-wide rows instead of bleeding out of the panel.
            int maxTextW = this.width - 10;
            text = UiStyle.ellipsize(Minecraft.getInstance().font, text, maxTextW);
            g.text(Minecraft.getInstance().font, text, this.getX() + 5, ry + (rowH() - 8) / 2,
                    idx == selected ? 0xFFFF66BE : 0xFFFFFFFF, false);
        }
        if (options.size() > n) {
            // Discreet scrollbar within the panel.
            int barH = Math.max(8, h * n / options.size());
            int barY = top + (h - barH) * scroll / Math.max(1, options.size() - n);
            g.fill(this.getX() + this.width - 3, top, this.getX() + this.width - 1, top + h, 0x33FFFFFF);
            g.fill(this.getX() + this.width - 3, barY, this.getX() + this.width - 1, barY + barH, 0xFFFF66BE);
        }
        if (hovered >= 0 && descriptions != null && hovered < descriptions.size()) {
            Component d = descriptions.get(hovered);
            if (d != null) {
                // Wrap width: a third of the screen, clamped to 160..260.
                Minecraft mc = Minecraft.getInstance();
                int wrap = Math.min(260, Math.max(160, mc.getWindow().getGuiScaledWidth() / 3));
                g.setTooltipForNextFrame(mc.font.split(d, wrap), mouseX, mouseY);
            }
        }
    }

    private boolean clickOverlay(double mouseX, double mouseY) {
        int n = visibleCount();
        int top = listTop();
        int h = n * rowH();
        if (mouseX < this.getX() || mouseX >= this.getX() + this.width
                || mouseY < top || mouseY >= top + h) {
            open = null;
            // A click on the button itself is consumed so it doesn't reopen the list.
            return mouseX >= this.getX() && mouseX < this.getX() + this.width
                    && mouseY >= this.getY() && mouseY < this.getY() + this.height;
        }
        int idx = (int) ((mouseY - top) / rowH()) + scroll;
        open = null;
        if (idx >= 0 && idx < options.size() && idx != selected) {
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
            onSelect.accept(idx);
        }
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        this.defaultButtonNarrationText(out);
    }
}
