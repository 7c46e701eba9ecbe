// Stand-in for net.minecraft.commands.arguments.item.ItemInput (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.commands.arguments.item;

public class ItemInput {
}
