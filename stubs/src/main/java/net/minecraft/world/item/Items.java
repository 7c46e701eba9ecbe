// Stand-in for net.minecraft.world.item.Items (host class not served by any registry), for the astoutline build:
// only the items the build names, registered under their ids with no data beyond what the mod relies on, and a few
// vanilla tools and weapons that take damage and can be enchanted (their real durability and enchantability).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class Items {

    private Items() {}

    public static final Item AIR = register("air", new Item.Properties());
    public static final Item BEACON = register("beacon", new Item.Properties());
    public static final Item BOOK = register("book", new Item.Properties());
    public static final Item BOW = register("bow", durable(384, 1));
    public static final Item CONDUIT = register("conduit", new Item.Properties());
    public static final Item CROSSBOW = register("crossbow", durable(465, 1));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", durable(1561, 10));
    public static final Item DIAMOND_SWORD = register("diamond_sword", durable(1561, 10));
    public static final Item DRAGON_EGG = register("dragon_egg", new Item.Properties());
    public static final Item DRAGON_HEAD = register("dragon_head", new Item.Properties());
    public static final Item ELYTRA = register("elytra", new Item.Properties());
    // A book keeps its enchantments as stored ones (EnchantmentHelper reads them there).
    public static final Item ENCHANTED_BOOK = register("enchanted_book",
            new Item.Properties().component(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item.Properties());
    public static final Item END_CRYSTAL = register("end_crystal", new Item.Properties());
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties());
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea", new Item.Properties());
    public static final Item IRON_SWORD = register("iron_sword", durable(250, 14));
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties());
    public static final Item STICK = register("stick", new Item.Properties());
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties());
    public static final Item TRIDENT = register("trident", durable(250, 1));
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Item.Properties());

    /** A tool or weapon: it wears out after {@code durability} uses and takes enchantments. */
    private static Item.Properties durable(int durability, int enchantability) {
        return new Item.Properties().component(DataComponents.MAX_DAMAGE, durability)
                .component(DataComponents.ENCHANTABLE, new Enchantable(enchantability));
    }

    private static Item register(String name, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), new Item(properties));
    }

    /** Loads this class, so that its items are registered. */
    public static void bootstrap() {}
}
