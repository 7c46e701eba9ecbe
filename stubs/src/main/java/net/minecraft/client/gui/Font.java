// Stand-in for net.minecraft.client.gui.Font (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A plain font: every character has the same advance; formatting codes ({@code §x}) take no room.
 * Measures and wraps text for real.
 */
public class Font {
    /** Advance of one character, in GUI pixels. */
    public static final int ADVANCE = 6;

    /** How text is drawn in the world (kept as given; nothing is drawn here). */
    public enum DisplayMode { NORMAL }

    public int width(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) { i++; continue; }
            if (Character.isLowSurrogate(c)) continue;
            n++;
        }
        return n * ADVANCE;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** Wraps {@code text} into lines no wider than {@code maxWidth}: at spaces, else inside a long word. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        String format = "";
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder(format);
            int lineW = 0;
            int i = 0;
            while (i < para.length()) {
                int end = para.indexOf(' ', i);
                if (end < 0) end = para.length();
                String word = para.substring(i, end);
                int wordW = width(word);
                int spaceW = lineW > 0 ? ADVANCE : 0;
                if (lineW > 0 && lineW + spaceW + wordW > maxWidth) {
                    out.add(new FormattedCharSequence(line.toString()));
                    line = new StringBuilder(format);
                    lineW = 0;
                    spaceW = 0;
                }
                if (spaceW > 0) { line.append(' '); lineW += spaceW; }
                // A word wider than the line is cut where it overflows.
                for (int k = 0; k < word.length(); k++) {
                    char c = word.charAt(k);
                    if (c == '\u00a7' && k + 1 < word.length()) {
                        format = nextFormat(format, word.charAt(k + 1));
                        line.append(c).append(word.charAt(++k));
                        continue;
                    }
                    if (lineW > 0 && lineW + ADVANCE > maxWidth) {
                        out.add(new FormattedCharSequence(line.toString()));
                        line = new StringBuilder(format);
                        lineW = 0;
                    }
                    line.append(c);
                    lineW += ADVANCE;
                }
                i = end + 1;
            }
            out.add(new FormattedCharSequence(line.toString()));
        }
        return out;
    }

    /** Codes still in force after {@code §code}: a colour or {@code §r} resets, a format adds. */
    private static String nextFormat(String format, char code) {
        char c = Character.toLowerCase(code);
        if (c == 'r') return "";
        if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) return "\u00a7" + c;
        if (c >= 'k' && c <= 'o') return format + "\u00a7" + c;
        return format;
    }
}
