package com.cytador.client.color;

import com.cytador.client.OutlineConfig;
import com.cytador.client.compat.ApotheosisCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

/**
 * Resolves the outline tier of any item, consulted at outline color time.
 *
 * Priority (first hit wins):
 *  1. ID override from {@link OutlineConfig#rarityOverrides} (manual override) — always wins.
 *  2. Apotheosis tier ({@link ApotheosisCompat}).
 *  3. {@code astoutline:tier/*} item tags — data-driven.
 *  4. Auto-guess: exact {@link Item}s, then keyword / material table, then {@link DataComponents#RARITY}.
 *
 * Tag and auto-guess results are cached per {@link Item} until
 * {@link #invalidateTierCache()}; the override map is read live.
 */
public final class TierResolver {

    private TierResolver() {}

    /** Item tag {@code astoutline:tier/<name>}. */
    private static TagKey<Item> tierTag(String name) {
        return TagKey.create(
            Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("astoutline", "tier/" + name));
    }
    /**
     * baseTier checks these strongest first, so an item tagged in several tiers gets the highest
     * one.
     */
    private static final TagKey<Item> T_MYTHIC    = tierTag("mythic");
    private static final TagKey<Item> T_LEGENDARY = tierTag("legendary");
    private static final TagKey<Item> T_EPIC      = tierTag("epic");
    private static final TagKey<Item> T_RARE      = tierTag("rare");
    private static final TagKey<Item> T_UNCOMMON  = tierTag("uncommon");
    private static final TagKey<Item> T_COMMON    = tierTag("common");

    /** Hand-tuned exact items for the auto-guess (vanilla rarity is a poor proxy). */
    private static final Map<Item, OutlineTier> SPECIAL = new HashMap<>();
    static {
        SPECIAL.put(Items.ENCHANTED_GOLDEN_APPLE, OutlineTier.MYTHIC);
        SPECIAL.put(Items.DRAGON_EGG,             OutlineTier.MYTHIC);
        SPECIAL.put(Items.NETHER_STAR,            OutlineTier.LEGENDARY);
        SPECIAL.put(Items.TOTEM_OF_UNDYING,       OutlineTier.LEGENDARY);
        SPECIAL.put(Items.ELYTRA,                 OutlineTier.LEGENDARY);
        SPECIAL.put(Items.END_CRYSTAL,            OutlineTier.EPIC);
        SPECIAL.put(Items.HEART_OF_THE_SEA,       OutlineTier.EPIC);
        SPECIAL.put(Items.BEACON,                 OutlineTier.EPIC);
        SPECIAL.put(Items.CONDUIT,                OutlineTier.EPIC);
        SPECIAL.put(Items.TRIDENT,                OutlineTier.EPIC);
        SPECIAL.put(Items.DRAGON_HEAD,            OutlineTier.EPIC);
        SPECIAL.put(Items.WITHER_SKELETON_SKULL,  OutlineTier.EPIC);
        SPECIAL.put(Items.GOLDEN_APPLE,           OutlineTier.RARE);
        SPECIAL.put(Items.ENCHANTED_BOOK,         OutlineTier.RARE);
        SPECIAL.put(Items.BOW,                    OutlineTier.UNCOMMON);
        SPECIAL.put(Items.CROSSBOW,               OutlineTier.UNCOMMON);
    }

    /** Tag / auto-guess cache, per item. */
    private static final Map<Item, OutlineTier> CACHE = new ConcurrentHashMap<>();

    /** Drop cached tiers (e.g. when tags change). */
    public static void invalidateTierCache() {
        CACHE.clear();
    }

    /**
     * Resolve the tier of a stack: override → Apotheosis → tags → auto-guess.
     * The auto-guess floor is COMMON.
     */
    public static OutlineTier resolve(ItemStack stack) {
        // Overrides are read live on every call, so config edits apply without clearing CACHE.
        OutlineTier override = overrideFor(stack.getItem());
        if (override != null) {
            return override;
        }
        // The Apotheosis tier is looked up per stack and is not cached.
        OutlineTier apo = ApotheosisCompat.tierOf(stack);
        if (apo != null) {
            return apo;
        }
        return autoTier(stack.getItem());
    }

    /** Manual override tier for this item ID, or null. */
    public static OutlineTier overrideFor(Item item) {
        if (OutlineConfig.rarityOverrides.isEmpty()) {
            // skip the registry lookup when there is nothing to match
            return null;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        return id == null ? null : OutlineConfig.rarityOverrides.get(id.toString());
    }

    /** Tag / auto-guess tier, cached per item. */
    public static OutlineTier autoTier(Item item) {
        // Cached per Item, not per stack. baseTier sees a default stack, so components on a
        // particular stack never change this tier.
        return CACHE.computeIfAbsent(item, TierResolver::baseTier);
    }

    /** Convenience: the resolved tier color. */
    public static float[] colorFor(ItemStack stack) {
        return resolve(stack).color();
    }

    private static OutlineTier baseTier(Item item) {
        // Datapack tiers: one probe stack for all tag checks.
        ItemStack probe = new ItemStack(item);
        if (probe.is(T_MYTHIC))    return OutlineTier.MYTHIC;
        if (probe.is(T_LEGENDARY)) return OutlineTier.LEGENDARY;
        if (probe.is(T_EPIC))      return OutlineTier.EPIC;
        if (probe.is(T_RARE))      return OutlineTier.RARE;
        if (probe.is(T_UNCOMMON))  return OutlineTier.UNCOMMON;
        if (probe.is(T_COMMON))    return OutlineTier.COMMON;

        // Hand-tuned items come after the tags, so a datapack tag can override them.
        OutlineTier sp = SPECIAL.get(item);
        if (sp != null) return sp;

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);

        // Material: substring order keeps netherite above diamond above gold.
        OutlineTier byName = byKeyword(id.getPath());
        if (byName != null) return byName;

        // Else the vanilla rarity component.
        Rarity r = probe.getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        if (r == Rarity.EPIC) return OutlineTier.EPIC;
        if (r == Rarity.RARE) return OutlineTier.RARE;
        if (r == Rarity.UNCOMMON) return OutlineTier.UNCOMMON;
        return OutlineTier.COMMON;
    }

    /** First substring hit wins, strongest first (netherite above diamond above gold). */
    private static OutlineTier byKeyword(String path) {
        // Plain substring matching: "golden_carrot" hits "gold" (RARE), and "redstone" hits
        // "stone" (UNCOMMON).
        if (path.contains("netherite"))                                return OutlineTier.LEGENDARY;
        if (path.contains("diamond"))                                  return OutlineTier.EPIC;
        if (path.contains("emerald"))                                  return OutlineTier.EPIC;
        if (path.contains("gold"))                                     return OutlineTier.RARE;
        if (path.contains("iron"))                                     return OutlineTier.RARE;
        if (path.contains("copper"))                                   return OutlineTier.UNCOMMON;
        if (path.contains("chainmail"))                                return OutlineTier.UNCOMMON;
        if (path.contains("stone"))                                    return OutlineTier.UNCOMMON;
        if (path.contains("wood") || path.contains("leather"))         return OutlineTier.COMMON;
        // No keyword match falls through to the vanilla rarity component.
        return null;
    }
}
