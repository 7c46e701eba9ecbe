package com.cytador.client.color;

import com.cytador.client.OutlineConfig;
import com.cytador.client.compat.ApotheosisCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1814;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9334;

/**
 * Assigns a tier to every registered item. The sources are tried in order :
 *
 * <ol>
 *   <li><b>Manual override</b> - an {@code itemId=tier} entry in
 *       {@link OutlineConfig#rarityOverrides} (wins absolutely).</li>
 *   <li><b>Apotheosis</b> - its native {@code apotheosis:rarity} component.</li>
 *   <li><b>Item tags</b> - {@code astoutline:tier/&lt;tier&gt;} (data-pack driven).</li>
 *   <li><b>Hardcoded vanilla items</b> - see {@link #SPECIAL}.</li>
 *   <li><b>Name keywords</b> - netherite, diamond...</li>
 *   <li><b>Item rarity</b> - the item's rarity component.</li>
 *   <li>A final {@link OutlineTier#COMMON} default, so nothing is ever left un-outlined.</li>
 * </ol>
 *
 * Everything from the item tags onwards is computed once per item type and cached
 * ({@link #CACHE}).
 */
public final class TierResolver {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private TierResolver() {}

    private static class_6862<class_1792> tierTag(String name) {
        // Data-pack tag in the astoutline namespace, so the tier of any modded item can
        // be set without recompiling.
        return class_6862.method_40092(class_7924.field_41197,
                class_2960.method_60655("astoutline", "tier/" + name));
    }
    /**
     * baseTier tests these tags from MYTHIC down to COMMON, so an item in several tier tags gets
     * the highest one. For example, an item tagged both tier/rare and tier/epic resolves to EPIC.
     */
    private static final class_6862<class_1792> T_MYTHIC = tierTag("mythic");
    private static final class_6862<class_1792> T_LEGENDARY = tierTag("legendary");
    private static final class_6862<class_1792> T_EPIC = tierTag("epic");
    private static final class_6862<class_1792> T_RARE = tierTag("rare");
    private static final class_6862<class_1792> T_UNCOMMON = tierTag("uncommon");
    private static final class_6862<class_1792> T_COMMON = tierTag("common");

    /**
     * Vanilla items with a hand-assigned tier, checked before the keyword heuristics
     * and the item rarity.
     */
    private static final Map<class_1792, OutlineTier> SPECIAL = new HashMap<>();

    /** item type -> resolved tier, filled on demand. */
    private static final Map<class_1792, OutlineTier> CACHE;

    static {
        // SPECIAL is written only here, during class initialization. All later code only reads it.
        SPECIAL.put(class_1802.field_8367, OutlineTier.MYTHIC);
        SPECIAL.put(class_1802.field_8840, OutlineTier.MYTHIC);
        SPECIAL.put(class_1802.field_8137, OutlineTier.LEGENDARY);
        SPECIAL.put(class_1802.field_8288, OutlineTier.LEGENDARY);
        SPECIAL.put(class_1802.field_8833, OutlineTier.LEGENDARY);
        SPECIAL.put(class_1802.field_8301, OutlineTier.EPIC);
        SPECIAL.put(class_1802.field_8207, OutlineTier.EPIC);
        SPECIAL.put(class_1802.field_8668, OutlineTier.EPIC);
        SPECIAL.put(class_1802.field_8140, OutlineTier.EPIC);
        SPECIAL.put(class_1802.field_8547, OutlineTier.EPIC);
        SPECIAL.put(class_1802.field_8712, OutlineTier.EPIC);
        SPECIAL.put(class_1802.field_8791, OutlineTier.EPIC);
        SPECIAL.put(class_1802.field_8463, OutlineTier.RARE);
        SPECIAL.put(class_1802.field_8598, OutlineTier.RARE);
        SPECIAL.put(class_1802.field_8102, OutlineTier.UNCOMMON);
        SPECIAL.put(class_1802.field_8399, OutlineTier.UNCOMMON);
        // baseTier never returns null, so computeIfAbsent always stores a value and each item type
        // is resolved at most once between invalidations.
        CACHE = new ConcurrentHashMap<>();
    }

    /** Invalidate the auto-tier cache. Safe: everything is recomputed lazily. */
    public static void invalidateTierCache() {
        // Only auto tiers are cached. Overrides and Apotheosis rarity are read on every call, so
        // they never need this. Tag changes from a data-pack reload only show up after it.
        CACHE.clear();
    }

    /** The tier of an item stack. */
    public static OutlineTier resolve(class_1799 stack) {
        // Manual override first (any source).
        OutlineTier override = overrideFor(stack.method_7909());
        // An override beats both Apotheosis and auto-detection, and is looked up on each call.
        if (override != null) return override;
        // The Apotheosis rarity belongs to the stack, not the item type, so it stays outside the
        // per-item cache.
        if (ApotheosisCompat.isLoaded()) {
            OutlineTier apo = ApotheosisCompat.tierOf(stack);
            if (apo != null) return apo;
        }
        return autoTier(stack.method_7909());
    }

    /** Explicit tier for an item from the configured overrides, or null if no override
     *  exists. Keyed by the item's registry id, e.g. minecraft:diamond. */
    public static OutlineTier overrideFor(class_1792 item) {
        // With no overrides configured, this skips the registry lookup entirely.
        if (OutlineConfig.rarityOverrides.isEmpty()) return null;
        class_2960 id = class_7923.field_41178.method_10221(item);
        // The key is the full id string, e.g. "minecraft:diamond".
        return (id == null) ? null : OutlineConfig.rarityOverrides.get(id.toString());
    }

    /** Tier by auto-detection ONLY (item tags, hardcoded items, keywords, rarity),
     *  ignoring overrides and Apotheosis. Cached per item type. */
    public static OutlineTier autoTier(class_1792 item) {
        // Only the item type reaches this point, so two stacks of the same item always share one
        // auto tier.
        return CACHE.computeIfAbsent(item, TierResolver::baseTier);
    }

    /** The RGB outline color of an item stack at its resolved tier. */
    public static float[] colorFor(class_1799 stack) {
        return resolve(stack).color();
    }

    /**
     * Works on a fresh default stack, so per-stack data cannot change the result. That is what
     * keeps the per-item cache consistent.
     */
    private static OutlineTier baseTier(class_1792 item) {
        // A throwaway stack just to query tags and the rarity component.
        class_1799 probe = new class_1799(item);

        // 1. Item tags.
        if (probe.method_31573(T_MYTHIC)) return OutlineTier.MYTHIC;
        if (probe.method_31573(T_LEGENDARY)) return OutlineTier.LEGENDARY;
        if (probe.method_31573(T_EPIC)) return OutlineTier.EPIC;
        if (probe.method_31573(T_RARE)) return OutlineTier.RARE;
        if (probe.method_31573(T_UNCOMMON)) return OutlineTier.UNCOMMON;
        if (probe.method_31573(T_COMMON)) return OutlineTier.COMMON;

        // 2. Hardcoded vanilla items (see SPECIAL).
        OutlineTier sp = SPECIAL.get(item);
        // A hand-assigned tier beats the keyword and rarity checks below.
        if (sp != null) return sp;

        // 3. Name keywords - catches vanilla "diamond_*" and many mod items without
        //    touching a single tag. Checked before the rarity component.
        OutlineTier byName = byKeyword(class_7923.field_41178.method_10221(item).method_12832());
        // Only the path is searched, so any namespace matches, and matching is by substring. For
        // example, "golden_apple" is RARE through "gold".
        if (byName != null) return byName;

        // 4. Item rarity: only the higher values (epic/rare/uncommon) are mapped;
        //    common is left to the final default.
        class_1814 r = probe.method_57825(class_9334.field_50073, class_1814.field_8906);
        // The fallback passed in matches none of the three checks, so an item without the
        // component ends at COMMON.
        if (r == class_1814.field_8904) return OutlineTier.EPIC;
        if (r == class_1814.field_8903) return OutlineTier.RARE;
        if (r == class_1814.field_8907) return OutlineTier.UNCOMMON;

        // 5. Final default = COMMON.
        return OutlineTier.COMMON;
    }

    /**
     * The first match wins. "netherite_sword" is LEGENDARY, "iron_sword" RARE and "stone_axe"
     * UNCOMMON. A path with no keyword gives null, and the caller moves on.
     */
    private static OutlineTier byKeyword(String path) {
        // MYTHIC is never assigned by keyword; it comes from the astoutline:tier/mythic
        // item tag. Netherite stays LEGENDARY.
        if (path.contains("netherite")) return OutlineTier.LEGENDARY;
        if (path.contains("diamond")) return OutlineTier.EPIC;
        if (path.contains("emerald")) return OutlineTier.EPIC;
        if (path.contains("gold")) return OutlineTier.RARE;
        if (path.contains("iron")) return OutlineTier.RARE;
        if (path.contains("copper")) return OutlineTier.UNCOMMON;
        if (path.contains("chainmail")) return OutlineTier.UNCOMMON;
        if (path.contains("stone")) return OutlineTier.UNCOMMON;
        if (path.contains("wood")) return OutlineTier.COMMON;
        if (path.contains("leather")) return OutlineTier.COMMON;
        return null;
    }
}
