// Stand-in for Brigadier's CommandSyntaxException (not served by any registry), for the astoutline build:
// a parse or dispatch error, its message followed by where in the input it happened.
package com.mojang.brigadier.exceptions;

/**
 * Unlike Brigadier's, this takes a String message, with no exception type.
 */
public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    /** {@code input} may be null when the error is not tied to a place in the text. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public int getCursor() { return cursor; }

    /** The message, then the input up to the error and a marker, e.g. "... at position 22: ...debugdepth 3<--[HERE]". */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int at = Math.min(cursor, input.length());
        int from = Math.max(0, at - 10);
        return rawMessage + " at position " + at + ": " + (from > 0 ? "..." : "") + input.substring(from, at) + "<--[HERE]";
    }
}
