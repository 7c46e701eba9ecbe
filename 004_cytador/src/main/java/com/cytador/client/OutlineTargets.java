package com.cytador.client;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Defines which items get an outline: everything when forced, items with
 * foil, a fixed set of rare items, and the user-configured item ids.
 */
public final class OutlineTargets {

    /**
     * Immutable set, checked by item identity.
     */
    private static final Set<Item> ALWAYS_OUTLINE = Set.of(
        Items.TOTEM_OF_UNDYING,
        Items.NETHER_STAR,
        Items.ENCHANTED_GOLDEN_APPLE,
        Items.DRAGON_EGG,
        Items.HEART_OF_THE_SEA,
        Items.ELYTRA,
        Items.TRIDENT,
        Items.END_CRYSTAL,
        Items.BEACON
    );

    private OutlineTargets() {}

    /**
     * Empty or null stacks are never outlined. forceOutlineAll overrides every other rule. Custom
     * ids match the full registry key string such as "minecraft:diamond".
     */
    public static boolean shouldOutline(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (OutlineConfig.forceOutlineAll) return true;
        if (stack.hasFoil()) return true;
        if (ALWAYS_OUTLINE.contains(stack.getItem())) return true;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && OutlineConfig.customItemIds.contains(id.toString());
    }
}
