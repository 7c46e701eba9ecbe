// Stand-in for net.minecraft.client.gui.components.AbstractWidget (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A rectangle on a screen with a message. Left clicks inside it (when active and visible) reach
 * {@link #onClick}, drags {@link #onDrag}, the release {@link #onRelease}.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    /**
     * The x position is final and there is no setX, unlike the game's widget, whose position can
     * be set on both axes.
     */
    private final int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Notes the hover state, then lets the widget draw itself (nothing when hidden). */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput out);

    /** A button's narration: its message. */
    protected void defaultButtonNarrationText(NarrationElementOutput out) {
        out.add(getMessage());
    }

    // Input

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // No click sound plays before onClick here, unlike the game, which plays the button-down
        // sound on each accepted click.
        if (!isValidClickButton(event.button()) || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubleClick);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!isValidClickButton(event.button())) return false;
        onRelease(event);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (!isValidClickButton(event.button())) return false;
        onDrag(event, dragX, dragY);
        return true;
    }

    /** Widgets answer the left button. */
    protected boolean isValidClickButton(int button) {
        return button == 0;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    public void onRelease(MouseButtonEvent event) {
    }

    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    // State

    public boolean isHovered() {
        return isHovered;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /**
     * The tooltip is only stored and never shown, unlike the game, which shows it while the widget
     * is hovered.
     */
    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
