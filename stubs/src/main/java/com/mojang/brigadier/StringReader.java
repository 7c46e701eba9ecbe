// Stand-in for Brigadier's StringReader (not served by any registry), for the astoutline build: a cursor over
// the command text, with the readers the argument types use.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    /** Letters, digits and {@code _-.+}: what an unquoted word may hold. */
    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Reads up to the next space (or the end), without consuming it. */
    public String readWord() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return string.substring(start, cursor);
    }

    /** A string in double or single quotes; a backslash escapes the quote or itself. */
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead() || (peek() != '"' && peek() != '\'')) {
            throw error("Expected a quote to start a string");
        }
        char quote = read();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == '\\') {
                if (!canRead() || (peek() != quote && peek() != '\\')) {
                    throw error("Invalid escape sequence in quoted string");
                }
                out.append(read());
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    /** A quoted string, or an unquoted word of letters, digits and {@code _-.+}. */
    public String readString() throws CommandSyntaxException {
        if (canRead() && (peek() == '"' || peek() == '\'')) return readQuotedString();
        return readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String word = readString();
        if (word.isEmpty()) throw error("Expected a boolean (true or false)");
        if (word.equals("true")) return true;
        if (word.equals("false")) return false;
        cursor = start;
        throw error("Invalid boolean '" + word + "', expected true or false");
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String text = readNumber();
        if (text.isEmpty()) throw error("Expected an integer" + found());
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid integer '" + text + "'");
        }
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String text = readNumber();
        if (text.isEmpty()) throw error("Expected a number" + found());
        try {
            float v = Float.parseFloat(text);
            if (Float.isFinite(v)) return v;
        } catch (NumberFormatException e) {
            // reported below
        }
        cursor = start;
        throw error("Invalid number '" + text + "'");
    }

    private String readNumber() {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) cursor++;
        return string.substring(start, cursor);
    }

    /** ", found 'word'" for the word at the cursor, or nothing at the end of the input. */
    private String found() {
        int start = cursor;
        String word = readWord();
        cursor = start;
        return word.isEmpty() ? "" : ", found '" + word + "'";
    }

    /** An error pointing at the current cursor. */
    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, string, cursor);
    }
}
