// Stand-in for Minecraft's ItemArgument (not served by any registry), for the astoutline build: reads an item id
// (`minecraft:stick`, `stick`, `mod:thing`) and finds the item in the item registry.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ItemArgument implements ArgumentType<ItemInput> {
    private final CommandBuildContext context;

    private ItemArgument(CommandBuildContext context) {
        this.context = context;
    }

    public static ItemArgument item(CommandBuildContext context) {
        return new ItemArgument(context);
    }

    public static ItemInput getItem(CommandContext<?> context, String name) {
        return context.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        // This stub reads only the item id and looks it up in the global item registry, ignoring
        // the stored context; Minecraft's ItemArgument also parses a bracketed component list
        // after the id and resolves items through the context's registries.
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        reader.setCursor(start);
        if (text.isEmpty()) {
            String word = reader.readWord();
            reader.setCursor(start);
            throw reader.error(word.isEmpty() ? "Expected an item id" : "Invalid item id '" + word + "'");
        }
        Identifier id = Identifier.tryParse(text);
        if (id == null) throw reader.error("Invalid item id '" + text + "'");
        ItemInput input = BuiltInRegistries.ITEM.get(id).map(ItemInput::new).orElse(null);
        if (input == null) throw reader.error("Unknown item '" + id + "'");
        reader.setCursor(start + text.length());
        return input;
    }

    /** The characters an id may hold: [a-z0-9_.-/] and one namespace colon. */
    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '/' || c == ':';
    }
}
