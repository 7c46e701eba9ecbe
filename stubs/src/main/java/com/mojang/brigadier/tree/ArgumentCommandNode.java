// Stand-in for Brigadier's ArgumentCommandNode (not served by any registry), for the astoutline build: a named
// value read by an argument type.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command) {
        super(command);
        this.name = name;
        this.type = type;
    }

    public ArgumentType<T> getType() { return type; }

    @Override
    public String getName() { return name; }

    @Override
    public String getUsageText() { return "<" + name + ">"; }

    /** Reads the value; it must end at a space or at the end of the input. */
    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        T value = type.parse(reader);
        if (reader.canRead() && reader.peek() != ' ') {
            CommandSyntaxException e = reader.error("Unexpected '" + reader.peek() + "' in argument " + getUsageText()
                    + " (a value ends at a space; quote text that holds other characters)");
            reader.setCursor(start);
            throw e;
        }
        arguments.put(name, value);
    }
}
