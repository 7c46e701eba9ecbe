// Stand-in for Minecraft's ItemInput (not served by any registry), for the astoutline build: the item an item
// argument named.
package net.minecraft.commands.arguments.item;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

public final class ItemInput {
    private final Holder<Item> item;

    public ItemInput(Holder<Item> item) {
        this.item = item;
    }

    public Holder<Item> item() { return item; }
}
