// Stand-in for Brigadier's RootCommandNode (not served by any registry), for the astoutline build: the nameless top
// of a command tree, whose children are the commands.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

import java.util.Map;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null);
    }

    @Override
    public String getName() { return ""; }

    @Override
    public String getUsageText() { return ""; }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) {
        throw new UnsupportedOperationException("The root node reads no text");
    }
}
