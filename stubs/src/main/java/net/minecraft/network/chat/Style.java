// Stand-in for net.minecraft.network.chat.Style (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** The style of a text: here only the font it names (null = the default font). */
public final class Style {
    public static final Style EMPTY = new Style(null);

    private final Identifier font;

    private Style(Identifier font) {
        this.font = font;
    }

    public Style withFont(Identifier font) {
        return new Style(font);
    }
}
