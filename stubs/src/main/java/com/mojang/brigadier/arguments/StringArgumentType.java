// Stand-in for Brigadier's StringArgumentType (not served by any registry), for the astoutline build: `string()`,
// a quoted string or an unquoted word of letters, digits and `_-.+`.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType string() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() == ' ') throw reader.error("Expected a string");
        return reader.readString();
    }
}
