package com.cytador.client.compat;

import com.cytador.CytaDor;
import com.cytador.client.color.OutlineTier;
import com.cytador.platform.PlatformHelper;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9331;

/**
 * Reads Apotheosis' own rarity (its {@code apotheosis:rarity} DataComponent) and maps it
 * to an {@link OutlineTier}.
 *
 * Kept fully lazy and reflective: nothing in this class is touched unless
 * Apotheosis is actually loaded ({@link #isLoaded()}), and the component is resolved by
 * its registry id rather than by an Apotheosis import, so the mod compiles and runs just
 * the same WITHOUT Apotheosis on the classpath.
 */
public final class ApotheosisCompat {

    private ApotheosisCompat() {}

    /** null = not yet checked; set on first use. */
    private static Boolean loaded;
    /** Whether the component lookup was already attempted. */
    private static boolean resolved;
    /** The resolved {@code apotheosis:rarity} component, null if absent/unresolvable. */
    private static class_9331<?> rarityComponent;

    /**
     * The mod list is queried and logged only on the first call. Later calls return the stored
     * result.
     */
    public static boolean isLoaded() {
        if (loaded == null) {
            loaded = PlatformHelper.isModLoaded("apotheosis");
            CytaDor.LOGGER.info("AS-Outline: Apotheosis détecté = {}", loaded);
        }
        return loaded;
    }

    /**
     * Resolve the Apotheosis rarity component ONCE by id (apotheosis:rarity), without
     * referencing any Apotheosis class.
     */
    private static void resolve() {
        // resolved is set before the lookup, so a failed or empty lookup is never retried and
        // rarityComponent stays null afterwards.
        if (resolved) return;
        resolved = true;
        if (!isLoaded()) return;
        try {
            // Looking the component up by id in the registry keeps every Apotheosis type out of
            // this file.
            rarityComponent = class_7923.field_49658
                    .method_10223(class_2960.method_60655("apotheosis", "rarity"));
            CytaDor.LOGGER.info("AS-Outline: Apotheosis rarity component {}",
                    rarityComponent != null ? "résolu" : "INTROUVABLE (format changé ?)");
        } catch (Throwable t) {
            // Any error, including linkage errors, is treated the same as a missing component.
            rarityComponent = null;
        }
    }

    /**
     * The stack's Apotheosis rarity mapped to an {@link OutlineTier},
     * or null when Apotheosis is absent, the stack has no rarity or the rarity name
     * matches none of the known tiers.
     */
    public static OutlineTier tierOf(class_1799 stack) {
        if (!isLoaded()) return null;
        resolve();
        if (rarityComponent == null) return null;
        Object value;
        // A failing read gives null, so resolve falls back to the auto tier.
        try { value = stack.method_57824(rarityComponent); } catch (Throwable t) { return null; }
        if (value == null) return null;
        return mapToTier(value);
    }

    /**
     * Reads the rarity's tier name without knowing Apotheosis' rarity class: the value's
     * toString and every no-arg method returning an id are collected into one string,
     * which is then searched for a tier name.
     */
    private static OutlineTier mapToTier(Object value) {
        // toString and the id-returning methods are all gathered into one string, so a tier name
        // found in any of them counts.
        StringBuilder probe = new StringBuilder();
        try { probe.append(value); } catch (Throwable ignored) {}
        try {
            for (Method m : value.getClass().getMethods()) {
                // getMethods lists only public methods, inherited ones included.
                if (m.getParameterCount() == 0 && m.getReturnType() == class_2960.class) {
                    Object r = m.invoke(value);
                    if (r != null) probe.append(' ').append(r);
                }
            }
        } catch (Throwable ignored) {}
        String id = probe.toString().toLowerCase(Locale.ROOT);
        // The first check that matches anywhere in the combined string wins. If toString holds
        // "epic" and an id holds "rare", the result is EPIC.
        if (id.contains("mythic")) return OutlineTier.MYTHIC;
        if (id.contains("epic")) return OutlineTier.EPIC;
        if (id.contains("rare")) return OutlineTier.RARE;
        // "uncommon" must be tested before "common", which is a substring of it.
        if (id.contains("uncommon")) return OutlineTier.UNCOMMON;
        if (id.contains("common")) return OutlineTier.COMMON;
        return null;
    }
}
