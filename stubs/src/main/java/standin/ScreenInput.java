// Stand-in client input (the player's keyboard and mouse, as the game's keyboard and mouse handlers route them): keys
// to the key mappings or to the open screen, mouse presses, drags, releases and scrolls, typed text; and "screen",
// which prints the open screen so a player can find where to click.
package standin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2f;
import org.lwjgl.glfw.GLFW;

public final class ScreenInput {

    // The mouse: where it is and which button is held (-1: none).
    private static double mouseX, mouseY;
    private static int held = -1;

    private ScreenInput() {}

    static {
        Client.VERBS.put("key", w -> key(KeyNames.code(w[0])));
        Client.VERBS.put("click", w -> {
            release(mouseX, mouseY);
            move(w);
            held = w.length > 2 && w[2].equals("right") ? 1 : 0;
            screen().mouseClicked(new MouseButtonEvent(mouseX, mouseY, held), false);
        });
        Client.VERBS.put("drag", w -> {
            if (held < 0) throw new IllegalStateException("no button is held (click first)");
            double fromX = mouseX, fromY = mouseY;
            move(w);
            screen().mouseDragged(new MouseButtonEvent(mouseX, mouseY, held), mouseX - fromX, mouseY - fromY);
        });
        Client.VERBS.put("release", w -> {
            move(w);
            release(mouseX, mouseY);
        });
        Client.VERBS.put("scroll", w -> {
            move(w);
            screen().mouseScrolled(mouseX, mouseY, 0.0, Double.parseDouble(w[2]));
        });
        Client.VERBS.put("type", w -> {
            Screen screen = screen();
            String text = String.join(" ", w);
            text.codePoints().forEach(cp -> screen.charTyped(new CharacterEvent(cp)));
        });
        Client.VERBS.put("screen", w -> print());
    }

    /** Makes the verbs known to the input. */
    public static void install() {}

    /**
     * A key pressed and released. With a screen open the screen takes it; in game it clicks the key mappings bound
     * to it, and F5 cycles the camera.
     */
    static void key(int code) {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.gui.screen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(code));
            return;
        }
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(code));
        if (code == GLFW.GLFW_KEY_F5) {
            Options options = mc.options;
            CameraType[] types = CameraType.values();
            options.setCameraType(types[(options.getCameraType().ordinal() + 1) % types.length]);
            System.out.println("[camera] " + options.getCameraType());
        }
    }

    private static Screen screen() {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) throw new IllegalStateException("no screen is open");
        return screen;
    }

    private static void move(String[] w) {
        mouseX = Double.parseDouble(w[0]);
        mouseY = Double.parseDouble(w[1]);
    }

    /** Lets go of the held button, if any, over the open screen. */
    private static void release(double x, double y) {
        if (held < 0) return;
        int button = held;
        held = -1;
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) screen.mouseReleased(new MouseButtonEvent(x, y, button));
    }

    // --- "screen": the open screen as the player sees it ---

    /** Prints the title, each widget (kind, text, place, size, state), then the text the screen draws itself. */
    static void print() {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) {
            System.out.println("[screen] none");
            return;
        }
        System.out.println("[screen] " + plain(screen.getTitle().getString()) + " (" + screen.getClass().getSimpleName()
                + ", " + screen.width + "x" + screen.height + ")");
        List<Text> widgetTexts = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget w)) continue;
            Recorder r = new Recorder(screen.width, screen.height);
            w.extractRenderState(r, -1, -1, 0.0F);
            widgetTexts.addAll(r.texts);
            // What it shows, with its whole message where it shows it cut short.
            String message = plain(w.getMessage().getString());
            List<String> shown = new ArrayList<>();
            for (Text t : r.texts) {
                if (!t.kind.equals("text")) continue;
                boolean cut = t.text.endsWith("\u2026") && message.startsWith(t.text.substring(0, t.text.length() - 1));
                shown.add(cut ? message : t.text);
            }
            if (!message.isEmpty() && !shown.contains(message)) shown.add(0, message);
            String text = String.join(" | ", shown);
            System.out.println("[screen]   " + w.getClass().getSimpleName() + " \"" + text + "\" x=" + w.getX()
                    + " y=" + w.getY() + " w=" + w.getWidth() + " h=" + w.getHeight() + state(w, screen));
        }
        // What the screen draws besides its widgets: titles, lists drawn by hand, an open drop-down.
        Recorder all = new Recorder(screen.width, screen.height);
        screen.extractRenderState(all, -1, -1, 0.0F);
        for (Text t : all.texts) {
            if (widgetTexts.contains(t) || t.text.isBlank()) continue;
            System.out.println("[screen]   " + t.kind + " " + (t.kind.equals("text") ? "\"" + t.text + "\"" : t.text)
                    + " x=" + t.x + " y=" + t.y);
        }
    }

    /** The widget's state: on/off for a switch (a boolean it reads), selected, inactive, focused, a text box's value. */
    private static String state(AbstractWidget w, Screen screen) {
        StringBuilder s = new StringBuilder();
        for (Class<?> c = w.getClass(); c != AbstractWidget.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                try {
                    if (f.getType() == BooleanSupplier.class) {
                        f.setAccessible(true);
                        s.append(((BooleanSupplier) f.get(w)).getAsBoolean() ? " on" : " off");
                    } else if (f.getType() == boolean.class && f.getName().equals("selected")) {
                        f.setAccessible(true);
                        if (f.getBoolean(w)) s.append(" selected");
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // a field that cannot be read says nothing
                }
            }
        }
        if (w instanceof EditBox box) s.append(" value=\"").append(box.getValue()).append('"');
        if (!w.active) s.append(" inactive");
        if (screen.getFocused() == w) s.append(" focused");
        return s.toString();
    }

    /** A text as the player reads it: the format codes are drawn, not shown. */
    private static String plain(String s) {
        return s.replaceAll("\u00a7.", "").strip();
    }

    /** Something drawn at a place on the screen: a "text", an "image" (a texture by id, with its size) or an "item". */
    private record Text(String kind, String text, int x, int y) {}

    /** A drawing context that keeps the text drawn and where (the stand-in renderer draws nothing). */
    private static final class Recorder extends GuiGraphicsExtractor {
        final List<Text> texts = new ArrayList<>();

        Recorder(int width, int height) {
            super(width, height);
        }

        @Override
        public void text(Font font, String text, int x, int y, int color, boolean shadow) {
            Vector2f at = pose().transformPosition(x, y, new Vector2f());
            texts.add(new Text("text", plain(text), Math.round(at.x), Math.round(at.y)));
        }

        @Override
        public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
            text(font, text.getString(), x, y, color, shadow);
        }

        /** A texture drawn by id, kept with its size at its corner. */
        @Override
        public void blit(Identifier texture, int x1, int y1, int x2, int y2, float u0, float u1, float v0, float v1) {
            Vector2f at = pose().transformPosition(x1, y1, new Vector2f());
            texts.add(new Text("image", texture + " " + (x2 - x1) + "x" + (y2 - y1), Math.round(at.x), Math.round(at.y)));
        }

        /** An item drawn, kept by id. */
        @Override
        public void item(ItemStack stack, int x, int y) {
            Vector2f at = pose().transformPosition(x, y, new Vector2f());
            texts.add(new Text("item", String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())), Math.round(at.x), Math.round(at.y)));
        }
    }
}
