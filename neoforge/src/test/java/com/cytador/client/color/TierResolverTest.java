package com.cytador.client.color;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cytador.client.OutlineConfig;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

import org.junit.jupiter.api.Test;

/** The tier of an item: user override, then tier tags, then vanilla signatures, then keyword, then display rarity. */
class TierResolverTest {

    /**
     * Registers an item whose only component is the given display rarity, so display rarity is its
     * last fallback.
     */
    private static Item item(String id, Rarity rarity) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.tryParse(id),
                new Item(new Item.Properties().component(DataComponents.RARITY, rarity)));
    }

    /**
     * Each assertion adds a source one step higher in priority than the previous, so the order of
     * the checks matters.
     */
    @Test
    void eachSourceWinsOverTheNextOne() {
        // Display rarity alone.
        assertEquals(OutlineTier.RARE, TierResolver.resolve(new ItemStack(item("test:plain_charm", Rarity.RARE))));
        // A material keyword beats the display rarity.
        assertEquals(OutlineTier.LEGENDARY,
                TierResolver.resolve(new ItemStack(item("test:netherite_charm", Rarity.UNCOMMON))));
        // A vanilla signature beats its keyword-free rarity: the bow is a ranged weapon.
        assertEquals(OutlineTier.UNCOMMON, TierResolver.resolve(new ItemStack(Items.BOW)));
        // A tier tag beats the keyword.
        Item tagged = item("test:diamond_charm", Rarity.COMMON);
        // Binding the astoutline tier/common tag must win over the "diamond" keyword in the id.
        BuiltInRegistries.ITEM.wrapAsHolder(tagged).bindTag(
                TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("astoutline", "tier/common")));
        assertEquals(OutlineTier.COMMON, TierResolver.resolve(new ItemStack(tagged)));
        // The player's override beats everything.
        OutlineConfig.rarityOverrides.put("test:diamond_charm", OutlineTier.MYTHIC);
        // The override map is static and shared by all tests, so it is cleared even when the
        // assert fails.
        try {
            assertEquals(OutlineTier.MYTHIC, TierResolver.resolve(new ItemStack(tagged)));
        } finally {
            OutlineConfig.rarityOverrides.clear();
        }
    }
}
