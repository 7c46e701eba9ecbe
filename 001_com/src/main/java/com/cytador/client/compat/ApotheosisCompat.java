package com.cytador.client.compat;

import com.cytador.CytaDor;
import com.cytador.client.color.OutlineTier;
import com.cytador.platform.PlatformHelper;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * AS-Outline — intégration Apotheosis : lit la rareté d'un item via le data component
 * {@code apotheosis:rarity} et la traduit en {@link OutlineTier}. Tout est résolu à l'exécution,
 * sans crasher si Apotheosis est absent ou si le composant est introuvable.
 */
public final class ApotheosisCompat {

    /**
     * Boxed Boolean so that null means the mod list has not been asked yet; the result and its log
     * line are then fixed for the session.
     */
    private static Boolean loaded;
    private static boolean resolved;
    /** {@code DataComponentType<Rarity>} d'Apotheosis ({@code apotheosis:rarity}), en erased. */
    private static DataComponentType<?> rarityComponent;

    private ApotheosisCompat() {}

    public static boolean isLoaded() {
        if (loaded == null) {
            loaded = PlatformHelper.isModLoaded("apotheosis");
            CytaDor.LOGGER.info("AS-Outline: Apotheosis détecté = {}", loaded);
        }
        return loaded;
    }

    /** Résout le composant {@code apotheosis:rarity} (effet de bord, une fois). */
    private static void resolve() {
        if (resolved) return;
        // Marked resolved before the lookup, so a missing or failing component is never looked up
        // again; rarityComponent stays null and tierOf returns null for every stack.
        resolved = true;
        if (!isLoaded()) return;
        try {
            rarityComponent = BuiltInRegistries.DATA_COMPONENT_TYPE
                    .get(ResourceLocation.fromNamespaceAndPath("apotheosis", "rarity"));
            CytaDor.LOGGER.info("AS-Outline: Apotheosis rarity component {}",
                    rarityComponent != null ? "résolu" : "INTROUVABLE (format changé ?)");
        } catch (Throwable t) {
            rarityComponent = null;
        }
    }

    /** Palier d'un item d'après sa rareté Apotheosis, ou {@code null} si pas du tout concerné. */
    public static OutlineTier tierOf(ItemStack stack) {
        if (!isLoaded()) return null;
        resolve();
        if (rarityComponent == null) return null;

        Object value;
        try {
            value = stack.get(rarityComponent); // null si l'item n'a pas la rareté
        } catch (Throwable t) {
            return null;
        }
        if (value == null) return null;
        return mapToTier(value);
    }

    /**
     * Déduit le palier depuis la VALEUR de rareté : on collecte le toString de la valeur + les
     * résultats des méthodes sans paramètre retournant un {@link ResourceLocation}, et on matche
     * non-sensible à la casse de mythic à common (uncommon testé avant common).
     */
    private static OutlineTier mapToTier(Object value) {
        StringBuilder probe = new StringBuilder();
        try { probe.append(value); } catch (Throwable ignored) {}
        try {
            // Any exception stops the scan but keeps what was already appended, so a partial probe
            // still gets matched below.
            for (Method m : value.getClass().getMethods()) {
                if (m.getParameterCount() == 0 && m.getReturnType() == ResourceLocation.class) {
                    Object r = m.invoke(value);
                    if (r != null) probe.append(' ').append(r);
                }
            }
        } catch (Throwable ignored) {
        }
        String id = probe.toString().toLowerCase(Locale.ROOT);
        // Substring match on the whole probe, highest tier first. "uncommon" contains "common", so
        // "apotheosis:uncommon" must hit UNCOMMON before the COMMON test. A probe naming several
        // tiers takes the first match.
        if (id.contains("mythic"))   return OutlineTier.MYTHIC;
        if (id.contains("epic"))     return OutlineTier.EPIC;
        if (id.contains("rare"))     return OutlineTier.RARE;
        if (id.contains("uncommon")) return OutlineTier.UNCOMMON;
        if (id.contains("common"))   return OutlineTier.COMMON;
        return null;
    }
}
