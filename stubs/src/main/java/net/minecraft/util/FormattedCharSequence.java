// Stand-in for net.minecraft.util.FormattedCharSequence (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.util;

/** One line of text as the font lays it out (formatting codes kept). */
public final class FormattedCharSequence {
    private final String text;

    public FormattedCharSequence(String text) {
        this.text = text;
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
