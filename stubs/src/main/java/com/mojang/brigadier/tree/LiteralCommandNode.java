// Stand-in for Brigadier's LiteralCommandNode (not served by any registry), for the astoutline build: a fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command) {
        super(command);
        this.literal = literal;
    }

    @Override
    public String getName() { return literal; }

    @Override
    public String getUsageText() { return literal; }

    /** Matches only the whole word: {@code debug} does not match {@code debugdepth}. */
    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readWord();
        if (!word.equals(literal)) {
            reader.setCursor(start);
            throw reader.error("Expected '" + literal + "'");
        }
    }
}
