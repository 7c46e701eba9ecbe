// Stand-in for net.minecraft.client.gui.components.EditBox (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field. While focused it takes typed characters at its cursor, and Backspace,
 * Delete, Left, Right, Home and End; each change of the text goes to the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    /**
     * The responder hears only a real change and gets the cut text, unlike the game, which calls
     * it on every setValue with the text as passed.
     */
    public void setValue(String text) {
        String v = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = v.length();
        if (v.equals(value)) return;
        value = v;
        if (responder != null) responder.accept(value);
    }

    private void edit(String v, int newCursor) {
        value = v;
        cursor = newCursor;
        if (responder != null) responder.accept(value);
    }

    private boolean canEdit() {
        return isFocused() && active && visible;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canEdit()) return false;
        int cp = event.codepoint();
        // Control characters and the formatting sign are not text.
        if (Character.isISOControl(cp) || cp == '\u00a7') return false;
        String c = new String(Character.toChars(cp));
        if (value.length() + c.length() > maxLength) return true;
        edit(value.substring(0, cursor) + c + value.substring(cursor), cursor + c.length());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canEdit()) return false;
        // No selection, clipboard or word-wise keys are handled here, unlike the game's text
        // field.
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE -> {
                if (cursor > 0) edit(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
            }
            case InputConstants.KEY_DELETE -> {
                if (cursor < value.length()) edit(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
            }
            case InputConstants.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case InputConstants.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case InputConstants.KEY_HOME -> cursor = 0;
            case InputConstants.KEY_END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    /** A click puts the cursor under the pointer. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Every column is taken as wide as "m" and the text is never scrolled, unlike the game,
        // which measures the shown text from its scroll offset.
        int col = (int) ((event.x() - getX() - 4) / Math.max(1, font.width("m")));
        cursor = Math.max(0, Math.min(value.length(), col));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        if (value.isEmpty() && hint != null) graphics.text(font, hint, getX() + 4, getY() + (height - 8) / 2, 0xFF808080, false);
        else graphics.text(font, value, getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(Component.literal(value.isEmpty() && hint != null ? hint.getString() : value));
    }
}
