// Stand-in for net.minecraft.world.item.enchantment.Enchantable (host class not served by any registry), for the
// astoutline build: only the members the build calls. The enchantability of an item.
package net.minecraft.world.item.enchantment;

public record Enchantable(int value) {
}
