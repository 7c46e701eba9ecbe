// Stand-in for net.minecraft.client.KeyMapping (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * A named key binding. Every mapping made is known by name; a press of its key (given to
 * {@link #click}) adds one click that {@link #consumeClick()} takes back.
 */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private InputConstants.Key key;
    private final Category category;
    private int clickCount;
    private KeyConflictContext keyConflictContext;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        ALL.put(name, this);
    }

    /** The host's input: one press of {@code key} clicks every mapping bound to it. */
    public static void click(InputConstants.Key key) {
        if (key.equals(InputConstants.UNKNOWN)) return;
        // Clicks every mapping bound to the key; vanilla clicks only the one its key map holds.
        for (KeyMapping m : ALL.values())
            if (m.key.equals(key)) m.clickCount++;
    }

    /** Every mapping made so far, in creation order. */
    public static List<KeyMapping> all() {
        return Collections.unmodifiableList(new ArrayList<>(ALL.values()));
    }

    /** Takes one pending click; false when there is none. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** Binds the mapping to another key (the options file does, for the player's own bindings). */
    public void setKey(InputConstants.Key key) {
        // Takes effect at once here; in Minecraft the key map is rebuilt only by resetMapping.
        this.key = key;
    }

    /** The bound key as shown to the player. */
    public Component getTranslatedKeyMessage() {
        return Component.literal(key.getDisplayName());
    }

    /** NeoForge: where the binding is active (kept as given). */
    public void setKeyConflictContext(KeyConflictContext context) {
        this.keyConflictContext = context;
    }

    /** A group of bindings in the controls list, known by id. */
    public record Category(Identifier id) {
        private static final Map<Identifier, Category> CATEGORIES = new LinkedHashMap<>();

        /** Registers a new category; an id may be registered once. */
        public static Category register(Identifier id) {
            if (CATEGORIES.containsKey(id)) throw new IllegalArgumentException("Category already registered: " + id);
            Category c = new Category(id);
            CATEGORIES.put(id, c);
            return c;
        }
    }
}
