package com.cytador.client.color;

import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1890;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.class_811;

/** Outline target selection: which items get an outline and in which display contexts. */
public final class OutlineTargets {
    private OutlineTargets() {}

    /** Items that are always outlined. */
    private static final Set<class_1792> ALWAYS_OUTLINE = Set.of(
            class_1802.field_8288,
            class_1802.field_8137,
            class_1802.field_8367,
            class_1802.field_8840,
            class_1802.field_8207,
            class_1802.field_8833,
            class_1802.field_8547,
            class_1802.field_8301,
            class_1802.field_8668);

    /** Configured custom item ids, resolved to items. Rebuilt lazily after
     *  {@link #invalidateCustom()}; unknown ids are left out of the set. */
    private static Set<class_1792> customItems = java.util.Set.of();
    /**
     * Starts dirty so the first lookup resolves the configured ids.
     */
    private static boolean customDirty = true;

    /**
     * Only marks the set stale. Resolution waits for the next customItems() call.
     */
    public static void invalidateCustom() { customDirty = true; }

    private static Set<class_1792> customItems() {
        if (customDirty) {
            customDirty = false;
            if (com.cytador.client.OutlineConfig.customItemIds.isEmpty()) {
                customItems = java.util.Set.of();
            } else {
                var resolved = new java.util.HashSet<class_1792>();
                for (String id : com.cytador.client.OutlineConfig.customItemIds) {
                    try {
                        var rl = class_2960.method_12829(id);
                        // An id that method_12829 cannot parse is skipped.
                        if (rl == null) continue;
                        var it = class_7923.field_41178.method_10223(rl);
                        // A null result or class_1802.field_8162 is dropped.
                        if (it != null && it != class_1802.field_8162)
                            resolved.add(it);
                    } catch (Throwable ignore) {
                        // bad id: skip it, keep the rest
                    }
                }
                // The set is replaced rather than mutated, so a holder of the old set sees no
                // change.
                customItems = resolved;
            }
        }
        return customItems;
    }

    /** Whether an outline is allowed in the given display context. */
    public static boolean contextAllowed(class_811 ctx) {
        // A null context always allows the outline.
        if (ctx == null) return true;
        // field_4319 depends only on outlineItemFrames. It is checked before outlineEntityHeld, so
        // that option cannot override it.
        if (ctx == class_811.field_4319) return com.cytador.client.OutlineConfig.outlineItemFrames;
        if (com.cytador.client.OutlineConfig.outlineEntityHeld) return true;
        // With outlineEntityHeld off, field_4318 is refused.
        if (ctx == class_811.field_4318) return false;
        boolean rbHand = ctx == class_811.field_4320 || ctx == class_811.field_4323;
        if (!rbHand) return true;
        // In these contexts only items held by the local player (or with no known entity) are outlined.
        var rbEntity = com.cytador.client.CurrentRenderEntity.get();
        // In field_4320 and field_4323, an item is outlined only when no entity is known or the
        // entity is field_1724 by identity.
        return rbEntity == null
                || rbEntity == class_310.method_1551().field_1724;
    }

    public static boolean shouldOutline(class_1799 stack) {
        // Null or empty stacks (method_7960) are never outlined.
        if (stack == null || stack.method_7960()) return false;
        // Blacklisted item ids are never outlined.
        if (!com.cytador.client.OutlineConfig.blacklistOff.isEmpty()) {
            // Blacklist entries are matched against the registry id string. This check runs before
            // forceOutlineAll, so the blacklist wins.
            var rbKey = class_7923.field_41178.method_10221(stack.method_7909());
            if (rbKey != null && com.cytador.client.OutlineConfig.blacklistOff.contains(rbKey.toString()))
                return false;
        }
        if (com.cytador.client.OutlineConfig.forceOutlineAll) return true;
        // Any single condition is enough. The isEmpty check skips customItems() when no ids are
        // configured.
        return class_1890.method_58117(stack)
            || stack.method_7909().method_7886(stack)
            || ALWAYS_OUTLINE.contains(stack.method_7909())
            || (!com.cytador.client.OutlineConfig.customItemIds.isEmpty()
                && customItems().contains(stack.method_7909()));
    }
}
