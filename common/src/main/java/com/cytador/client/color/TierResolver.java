package com.cytador.client.color;

import com.cytador.client.OutlineConfig;
import com.cytador.client.compat.ApotheosisCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

/**
 * Tier precedence is user override, then Apotheosis, then the cached automatic tier. Only the
 * automatic tier is cached, so overrides and Apotheosis values are read fresh on every call.
 */
public final class TierResolver {

    private TierResolver() {
    }

    // Tags d'échelon dans le namespace commun astoutline : un mod n'a qu'à y taguer ses items.
    private static TagKey<Item> tierTag(String name) {
        // Items opt in by being tagged, for example "astoutline:tier/epic" for the epic tier.
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("astoutline", "tier/" + name));
    }

    private static final TagKey<Item> T_MYTHIC = tierTag("mythic");
    private static final TagKey<Item> T_LEGENDARY = tierTag("legendary");
    private static final TagKey<Item> T_EPIC = tierTag("epic");
    private static final TagKey<Item> T_RARE = tierTag("rare");
    private static final TagKey<Item> T_UNCOMMON = tierTag("uncommon");
    private static final TagKey<Item> T_COMMON = tierTag("common");

    // Items vanilla « signature » dont l'échelon prime sur leur rareté d'affichage.
    private static final Map<Item, OutlineTier> SPECIAL = new HashMap<>();
    static {
        SPECIAL.put(Items.ENCHANTED_GOLDEN_APPLE, OutlineTier.MYTHIC);
        SPECIAL.put(Items.DRAGON_EGG, OutlineTier.MYTHIC);
        SPECIAL.put(Items.NETHER_STAR, OutlineTier.LEGENDARY);
        SPECIAL.put(Items.TOTEM_OF_UNDYING, OutlineTier.LEGENDARY);
        SPECIAL.put(Items.ELYTRA, OutlineTier.LEGENDARY);
        SPECIAL.put(Items.END_CRYSTAL, OutlineTier.EPIC);
        SPECIAL.put(Items.HEART_OF_THE_SEA, OutlineTier.EPIC);
        SPECIAL.put(Items.BEACON, OutlineTier.EPIC);
        SPECIAL.put(Items.CONDUIT, OutlineTier.EPIC);
        SPECIAL.put(Items.TRIDENT, OutlineTier.EPIC);
        // Têtes de boss.
        SPECIAL.put(Items.DRAGON_HEAD, OutlineTier.EPIC);
        SPECIAL.put(Items.WITHER_SKELETON_SKULL, OutlineTier.EPIC);
        SPECIAL.put(Items.GOLDEN_APPLE, OutlineTier.RARE);              // pomme d'or
        SPECIAL.put(Items.ENCHANTED_BOOK, OutlineTier.RARE);            // livre enchanté
        // Armes à distance :
        SPECIAL.put(Items.BOW, OutlineTier.UNCOMMON);                   // arc
        SPECIAL.put(Items.CROSSBOW, OutlineTier.UNCOMMON);              // arbalète
    }

    // autoTier ne dépend que de l'Item, pas de la pile : le résultat est mis en cache par item.
    private static final Map<Item, OutlineTier> CACHE = new ConcurrentHashMap<>();

    /** Vide le cache des tiers (à appeler au chargement / rechargement des tags). */
    public static void invalidateTierCache() {
        // The cache keeps the tag results from first use, so tag changes have no effect until this
        // is called.
        CACHE.clear();
    }

    /** Tier effectif d'une pile : override utilisateur > override Apotheosis > auto (tags/vanilla). */
    public static OutlineTier resolve(ItemStack stack) {
        // 1. Rareté personnalisée de l'utilisateur (prime sur tout).
        OutlineTier override = overrideFor(stack.getItem());
        // A user override beats even an Apotheosis rarity stored on the stack.
        if (override != null) return override;
        // 2. Rareté Apotheosis de la pile.
        OutlineTier apo = ApotheosisCompat.tierOf(stack);
        if (apo != null) return apo;
        // 3. Défaut : tags data-driven, signatures vanilla, mots-clés, rareté d'affichage.
        return autoTier(stack.getItem());
    }

    /** Rareté imposée par l'utilisateur pour cet item, ou null s'il n'est pas surchargé. */
    public static OutlineTier overrideFor(Item item) {
        // With no overrides configured, this skips the registry lookup on the per-stack path.
        if (OutlineConfig.rarityOverrides.isEmpty()) return null;
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        return id == null ? null : OutlineConfig.rarityOverrides.get(id.toString());
    }

    /** Tier auto-déduit d'un item (tags échelon, puis signatures, puis mots-clés, puis rareté d'affichage). */
    public static OutlineTier autoTier(Item item) {
        // This is keyed by Item, so every stack of one item shares the tier computed on first
        // call.
        return CACHE.computeIfAbsent(item, TierResolver::baseTier);
    }

    /** Couleur du tier d'une pile — raccourci pour le renderer. */
    public static float[] colorFor(ItemStack stack) {
        return resolve(stack).color();
    }

    private static OutlineTier baseTier(Item item) {
        // This is a default stack of the item, so tags and the default rarity component can be
        // read without a real stack's data.
        ItemStack probe = new ItemStack(item);
        // 1. Tag d'échelon (data-driven) : prime sur tout.
        if (probe.is(T_MYTHIC)) return OutlineTier.MYTHIC;
        if (probe.is(T_LEGENDARY)) return OutlineTier.LEGENDARY;
        if (probe.is(T_EPIC)) return OutlineTier.EPIC;
        if (probe.is(T_RARE)) return OutlineTier.RARE;
        if (probe.is(T_UNCOMMON)) return OutlineTier.UNCOMMON;
        if (probe.is(T_COMMON)) return OutlineTier.COMMON;
        // 2. Items vanilla « signature » au-dessus de leur rareté d'affichage.
        OutlineTier sp = SPECIAL.get(item);
        if (sp != null) return sp;
        // 3. Matériau présent dans le chemin de l'id.
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        // Listed items and tagged items never get here; their tier is fixed above.
        OutlineTier byName = byKeyword(id.getPath());
        if (byName != null) return byName;
        // 4. Repli sur la rareté d'affichage.
        Rarity r = probe.getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        if (r == Rarity.EPIC) return OutlineTier.EPIC;
        if (r == Rarity.RARE) return OutlineTier.RARE;
        if (r == Rarity.UNCOMMON) return OutlineTier.UNCOMMON;
        return OutlineTier.COMMON;
    }

    /** Déduit un échelon à partir d'un matériau dans le chemin de l'id (null si aucun mot-clé). */
    private static OutlineTier byKeyword(String path) {
        // These are substring tests and the first match wins. "netherite_sword" gives LEGENDARY
        // before any other test. "redstone" contains "stone" and gives UNCOMMON. A path holding
        // two materials takes the one listed first.
        if (path.contains("netherite")) return OutlineTier.LEGENDARY;
        if (path.contains("diamond")) return OutlineTier.EPIC;
        if (path.contains("emerald")) return OutlineTier.EPIC;
        if (path.contains("gold")) return OutlineTier.RARE;        // or = niveau iron
        if (path.contains("iron")) return OutlineTier.RARE;
        if (path.contains("copper")) return OutlineTier.UNCOMMON; // cuivre = 1 cran sous iron
        if (path.contains("chainmail")) return OutlineTier.UNCOMMON;
        if (path.contains("stone")) return OutlineTier.UNCOMMON;
        if (path.contains("wood")) return OutlineTier.COMMON;
        if (path.contains("leather")) return OutlineTier.COMMON;
        return null;
    }
}
