// Stand-in for net.minecraft.client.gui.screens.Screen (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A full-window menu. The host calls {@link #init(int, int)} when it shows the screen (and again on a
 * resize): the widgets are dropped and {@link #init()} adds them anew. Input is routed as follows:
 * a click goes to the first child that takes it, which becomes focused (and, with the left button,
 * is dragged until the release); drags and the release go to that child; a scroll goes to the child
 * under the pointer; keys and typed characters go to the focused child, but Escape closes the screen.
 */
public abstract class Screen implements GuiEventListener {
    protected final Component title;
    public int width;
    public int height;
    protected Font font;
    protected final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean selfFocused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Lays the screen out for a window of {@code width} x {@code height} GUI pixels. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) this.font = mc.font;
        renderables.clear();
        children.clear();
        focused = null;
        dragging = false;
        init();
    }

    /** Adds the widgets; called by {@link #init(int, int)}. */
    protected void init() {
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    /** Draws the background, then every widget. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBlurredBackground(graphics);
        for (Renderable r : renderables) r.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** The blur over the world behind the screen (nothing is drawn here). */
    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** Closes this screen. */
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(null);
    }

    /** Called when the host replaces or closes this screen. */
    public void removed() {
    }

    // Input

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.mouseReleased(event);
        }
        for (GuiEventListener child : new ArrayList<>(children))
            if (child.isMouseOver(event.x(), event.y()) && child.mouseReleased(event)) return true;
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : new ArrayList<>(children))
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    @Override
    public void setFocused(boolean focused) {
        this.selfFocused = focused;
    }

    @Override
    public boolean isFocused() {
        return selfFocused;
    }
}
