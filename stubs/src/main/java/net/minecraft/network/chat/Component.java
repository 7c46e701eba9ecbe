// Stand-in for net.minecraft.network.chat.Component (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Real text: a literal string, a style and the components appended to it. */
public class Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component empty() {
        return new Component("");
    }

    /** Appends {@code other} after this text; returns this component. */
    public Component append(Component other) {
        siblings.add(other);
        return this;
    }

    public Component withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /** The whole text: this one's, then every appended one's (formatting codes kept as written). */
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
