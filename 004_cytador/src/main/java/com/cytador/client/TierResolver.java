package com.cytador.client;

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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

/**
 * Resolves an {@link OutlineTier} for an {@link ItemStack}.
 *
 * Layers (most → least specific):
 *  1. per-item manual override from {@link OutlineConfig#rarityOverrides};
 *  2. the Apotheosis compat tier, if any;
 *  3. {@code #astoutline:tier/<tier>} item tags;
 *  4. Specific item overrides for vanilla items (enchanted golden apple, dragon egg, …);
 *  5. Path keyword heuristics;
 *  6. Vanilla {@link DataComponents#RARITY} fallback.
 */
@EventBusSubscriber(modid = "astoutline", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class TierResolver {
    private TierResolver() {}

    /** tag {@code #astoutline:tier/<tier>} keyed off the canonical tier name. */
    private static TagKey<Item> tierTag(String name) {
        // For example, "mythic" becomes the tag #astoutline:tier/mythic.
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("astoutline", "tier/" + name));
    }

    private static final TagKey<Item> T_MYTHIC    = tierTag("mythic");
    private static final TagKey<Item> T_LEGENDARY = tierTag("legendary");
    private static final TagKey<Item> T_EPIC      = tierTag("epic");
    private static final TagKey<Item> T_RARE      = tierTag("rare");
    private static final TagKey<Item> T_UNCOMMON  = tierTag("uncommon");
    private static final TagKey<Item> T_COMMON    = tierTag("common");

    /**
     * SPECIAL is filled once in the static initializer and only read afterwards.
     */
    private static final Map<Item, OutlineTier> SPECIAL = new HashMap<>();

    static {
        // Mythic: enchanted golden apple + the egg.
        SPECIAL.put(Items.ENCHANTED_GOLDEN_APPLE, OutlineTier.MYTHIC);
        SPECIAL.put(Items.DRAGON_EGG, OutlineTier.MYTHIC);

        // Legendary: ultimate artifacts.
        SPECIAL.put(Items.NETHER_STAR, OutlineTier.LEGENDARY);
        SPECIAL.put(Items.TOTEM_OF_UNDYING, OutlineTier.LEGENDARY);
        SPECIAL.put(Items.ELYTRA, OutlineTier.LEGENDARY);

        // Epic: high-tier hardware.
        SPECIAL.put(Items.END_CRYSTAL, OutlineTier.EPIC);
        SPECIAL.put(Items.HEART_OF_THE_SEA, OutlineTier.EPIC);
        SPECIAL.put(Items.BEACON, OutlineTier.EPIC);
        SPECIAL.put(Items.CONDUIT, OutlineTier.EPIC);
        SPECIAL.put(Items.TRIDENT, OutlineTier.EPIC);
        SPECIAL.put(Items.DRAGON_HEAD, OutlineTier.EPIC);
        SPECIAL.put(Items.WITHER_SKELETON_SKULL, OutlineTier.EPIC);

        // Rare.
        SPECIAL.put(Items.GOLDEN_APPLE, OutlineTier.RARE);
        SPECIAL.put(Items.ENCHANTED_BOOK, OutlineTier.RARE);

        // Uncommon: ranged weapons.
        SPECIAL.put(Items.BOW, OutlineTier.UNCOMMON);
        SPECIAL.put(Items.CROSSBOW, OutlineTier.UNCOMMON);
    }

    /**
     * Cache keyed on Item identity; cleared on {@link TagsUpdatedEvent} so tag-based
     * tiers never go stale.
     */
    private static final Map<Item, OutlineTier> CACHE = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onTagsUpdated(net.neoforged.neoforge.event.TagsUpdatedEvent event) {
        // Tier tags feed baseTier, so every memoised result is dropped whenever tags reload.
        CACHE.clear();
    }

    /** Full resolve: per-item override → Apotheosis tier → automatic mapping. */
    public static OutlineTier resolve(ItemStack stack) {
        // The order is fixed: manual override, then Apotheosis, then the automatic tier. The first
        // non-null result wins.
        OutlineTier override = overrideFor(stack.getItem());
        if (override != null) return override;
        OutlineTier apo = ApotheosisCompat.tierOf(stack);
        if (apo != null) return apo;
        return autoTier(stack.getItem());
    }

    /**
     * The manual override for this item's type, or {@code null} if none. Looked up by
     * registry id (not the stack), so it applies to every stack of the same item — vanilla
     * or custom — and always wins over auto/mod tiering.
     */
    public static OutlineTier overrideFor(Item item) {
        // This fast path skips the registry lookup when no overrides exist.
        if (OutlineConfig.rarityOverrides.isEmpty()) return null;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        return id == null ? null : OutlineConfig.rarityOverrides.get(id.toString());
    }

    /** Automatic mapping for an item type, ignoring any manual override. Memoised per type. */
    public static OutlineTier autoTier(Item item) {
        // Only the automatic tier is cached. Manual overrides and the Apotheosis tier are read on
        // every resolve, so edits in the override screen apply at once.
        return CACHE.computeIfAbsent(item, TierResolver::baseTier);
    }

    public static float[] colorFor(ItemStack stack) {
        return resolve(stack).color();
    }

    private static OutlineTier baseTier(Item item) {
        // A throwaway stack we can safely tag-check; tier tags take precedence.
        ItemStack probe = new ItemStack(item);
        // Checks run strongest first, so an item carrying several tier tags gets the highest one.
        if (probe.is(T_MYTHIC))    return OutlineTier.MYTHIC;
        if (probe.is(T_LEGENDARY)) return OutlineTier.LEGENDARY;
        if (probe.is(T_EPIC))      return OutlineTier.EPIC;
        if (probe.is(T_RARE))      return OutlineTier.RARE;
        if (probe.is(T_UNCOMMON))  return OutlineTier.UNCOMMON;
        if (probe.is(T_COMMON))    return OutlineTier.COMMON;

        // Hard-coded special cases for vanilla items.
        OutlineTier sp = SPECIAL.get(item);
        if (sp != null) return sp;

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);

        // Infer a tier from material words in the item path (golden_pickaxe,
        // iron_sword, …). Falls through to DataComponents RARITY only if the
        // path carries no hint at all.
        OutlineTier byName = byKeyword(id.getPath());
        if (byName != null) return byName;

        // A missing rarity component counts as COMMON.
        Rarity rarity = probe.getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        if (rarity == Rarity.EPIC)     return OutlineTier.EPIC;
        if (rarity == Rarity.RARE)     return OutlineTier.RARE;
        if (rarity == Rarity.UNCOMMON) return OutlineTier.UNCOMMON;
        return OutlineTier.COMMON;
    }

    /**
     * Infer a tier from material keywords in the item path, checked from the strongest
     * material down. Returns {@code null} when nothing matches so the DataComponents
     * fallback can still apply.
     */
    private static OutlineTier byKeyword(String path) {
        // Material-based — clear hierarchy.
        if (path.contains("netherite"))                            return OutlineTier.LEGENDARY;
        // These are plain substring tests and the first hit wins. "golden_sword" matches "gold",
        // and any path containing "stone" matches that keyword.
        if (path.contains("diamond"))                              return OutlineTier.EPIC;
        if (path.contains("emerald"))                              return OutlineTier.EPIC;
        if (path.contains("gold"))                                 return OutlineTier.RARE;
        if (path.contains("iron"))                                return OutlineTier.RARE;
        if (path.contains("copper"))                               return OutlineTier.UNCOMMON;
        if (path.contains("chainmail"))                            return OutlineTier.UNCOMMON;
        if (path.contains("stone"))                                return OutlineTier.UNCOMMON;
        if (path.contains("wood"))                                 return OutlineTier.COMMON;
        if (path.contains("leather"))                              return OutlineTier.COMMON;
        return null;
    }
}
