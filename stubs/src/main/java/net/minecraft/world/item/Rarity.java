// Stand-in for net.minecraft.world.item.Rarity (host class not served by any registry), for the astoutline build:
// only the members the build calls.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
