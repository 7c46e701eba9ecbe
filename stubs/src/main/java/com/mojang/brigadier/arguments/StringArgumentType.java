// Stand-in for Brigadier's StringArgumentType (not served by any registry), for the astoutline build: `string()`,
// a quoted string or an unquoted word of letters, digits and `_-.+`; `greedyString()`, the rest of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType string() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // Throws on empty input or leading space; Brigadier returns an empty string.
        if (!reader.canRead() || reader.peek() == ' ') throw reader.error("Expected a string");
        if (!greedy) return reader.readString();
        String rest = reader.getString().substring(reader.getCursor());
        reader.setCursor(reader.getString().length());
        return rest;
    }
}
