// Stand-in for Brigadier's CommandDispatcher (not served by any registry), for the astoutline build: holds the
// command tree, parses an input line word by word against it and runs the command of the node it ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Builds the command and adds it under the root (merged with a command of the same name). */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses {@code input} (no leading slash) and runs the command it names; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        String path = "";
        while (reader.canRead()) {
            if (node != root) {
                reader.skip(); // the space that ends the previous word (a node only matches up to one)
                if (!reader.canRead()) {
                    throw reader.error("Incomplete command: expected " + expected(node) + " after '" + path + "'");
                }
            }
            node = step(node, path, reader, arguments);
            path = path.isEmpty() ? node.getUsageText() : path + " " + node.getUsageText();
        }
        if (node == root) {
            throw reader.error("Empty command");
        }
        Command<S> command = node.getCommand();
        if (command == null) {
            throw reader.error("Incomplete command: expected " + expected(node) + " after '" + path + "'");
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /** Finds the child of {@code node} that reads the text at the cursor: literals first, then arguments. */
    private CommandNode<S> step(CommandNode<S> node, String path, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readWord();
        reader.setCursor(start);
        if (word.isEmpty()) {
            throw reader.error("Unexpected space: words are separated by a single space");
        }
        if (node.getChildren().isEmpty()) {
            throw reader.error("Too many arguments: '" + path + "' takes nothing more, found '" + word + "'");
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode && child.getName().equals(word)) {
                child.parse(reader, arguments);
                return child;
            }
        }
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode)) continue;
            try {
                child.parse(reader, arguments);
                return child;
            } catch (CommandSyntaxException e) {
                if (firstError == null) firstError = e;
                reader.setCursor(start);
            }
        }
        if (firstError != null) throw firstError;
        throw reader.error(node == root
                ? "Unknown command '" + word + "'"
                : "Unknown subcommand '" + word + "' of '" + path + "', expected " + expected(node));
    }

    /** "a, b or <c>": the usage texts of a node's children. */
    private static String expected(CommandNode<?> node) {
        StringJoiner names = new StringJoiner(", ");
        int n = 0;
        for (CommandNode<?> child : node.getChildren()) {
            names.add(child.getUsageText());
            n++;
        }
        return n == 0 ? "nothing" : (n == 1 ? "" : "one of ") + names;
    }
}
