package com.cytador.client.compat;

import com.cytador.client.OutlineConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Treatment of "non-precious" items (mob drops, gems...): AS-Outline draws NO normal
 * contour for them, but a ring around the item, to point out the ones worth keeping
 * without decorating the whole inventory.
 */
public final class ContourCompat {

    private ContourCompat() {}

    /**
     * Declarative rules for a mod: its namespace, whether the ring applies to ALL its
     * items, and/or an exact list of item paths, plus an OPTIONAL skip list (no outline
     * and no ring). To add a mod, append one line to {@link #ENTRIES} below.
     */
    public interface ModEntry {
        /**
         * The id part before the colon. All ids from this entry are built as namespace + ":" +
         * path.
         */
        String namespace();
        boolean ringAll();
        List<String> ringItems();
        /**
         * Item paths to leave unoutlined and unringed - the per-mod anti-noise list.
         * Paths are prefixed with the namespace and matched as full ids.
         *
         * Default {@link List#of} keeps every other ENTRIES line unchanged.
         */
        default List<String> skipItems() { return List.of(); }
    }

    /** The registered mods - ONE line each. */
    private static final List<ModEntry> ENTRIES = List.of(
            new SilentGearContour(),
            new IronsSpellbooksContour(),
            new OritechContour(),
            new ArsNouveauContour(),
            new MekanismContour(),
            new WitherSkeletonTweaksContour(),
            new AppliedEnergisticsContour(),
            new FdBossesContour(),
            new CreateStuffAdditionsContour(),
            new CreateBigCannonsContour(),
            new CreateContour(),
            new MahouTsukaiContour(),
            new CataclysmContour(),
            new HazennstuffContour(),
            new MacabreContour(),
            new BlockFactorysBossesContour(),
            new BornInChaosContour(),
            new EternalStarlightContour(),
            new LegendaryMonstersContour(),
            new MowziesMobsContour(),
            new NethermanContour(),
            new IceAndFireContour(),
            new SimplySwordsContour(),
            new PaladinsContour(),
            new ForbiddenArcanusContour(),
            new UndergardenContour(),
            new ArmorOfTheAgesContour(),
            new MoBossesContour(),
            new RemnantBossesContour(),
            new ExtraDelightContour());

    /**
     * Filled once from ENTRIES during class initialization and only read afterwards. Editing
     * ENTRIES takes effect only on restart.
     */
    private static final Set<String> ALL_NAMESPACES = new HashSet<>();
    private static final Set<String> ITEMS = new HashSet<>();
    /** Items to treat as nothing (full id). */
    private static final Set<String> SKIPPED = new HashSet<>();
    static {
        for (ModEntry e : ENTRIES) {
            if (e.ringAll()) ALL_NAMESPACES.add(e.namespace());
            // Stored as "ns:path", the same form as the registry id's toString used in the
            // lookups. Path "x" under namespace "ns" becomes "ns:x".
            for (String id : e.ringItems()) ITEMS.add(e.namespace() + ":" + id);
            for (String id : e.skipItems()) SKIPPED.add(e.namespace() + ":" + id);
        }
    }

    /**
     * Should NO outline at all be drawn for this item (neither outline nor ring)? */
    public static boolean skipOutline(class_1799 stack) {
        // A null or empty stack is never skipped.
        if (stack == null || stack.method_7960()) return false;
        class_2960 key = class_7923.field_41178.method_10221(stack.method_7909());
        // SKIPPED is not consulted by ringOnly, so an item listed both as skipped and as ringed
        // gets true from both methods.
        return key != null && SKIPPED.contains(key.toString());
    }

    /**
     * Should this item be circled by the ring (and ONLY that)? True for items on the
     * user's ring list, every item of an {@link ModEntry#ringAll ringAll} mod, and each
     * explicitly listed item (full id).
     */
    public static boolean ringOnly(class_1799 stack) {
        // A null or empty stack is never ringed.
        if (stack == null || stack.method_7960()) return false;
        class_2960 key = class_7923.field_41178.method_10221(stack.method_7909());
        if (key == null) return false;
        // The config list is read on every call, so edits to it apply without a restart. The two
        // sets built from ENTRIES stay fixed.
        return OutlineConfig.blacklistRing.contains(key.toString())
                || ALL_NAMESPACES.contains(key.method_12836()) || ITEMS.contains(key.toString());
    }
}
