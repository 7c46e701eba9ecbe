// Stand-in for net.minecraft.world.item.enchantment.Enchantment (host class not served by any registry), for the
// astoutline build: only the members the build calls. An enchantment knows which stacks it can go on.
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public final class Enchantment {

    private final Predicate<ItemStack> supportedItems;

    public Enchantment(Predicate<ItemStack> supportedItems) {
        this.supportedItems = supportedItems;
    }

    public boolean canEnchant(ItemStack stack) {
        return supportedItems.test(stack);
    }
}
