/*
 * Maps a stack's Apotheosis rarity to an OutlineTier, only when that mod is loaded. isLoaded
 * caches the mod check. tierOf resolves the rarity data component once, reads it from the stack,
 * and hands the value to mapToTier, which picks a tier by keyword. Every failure path returns
 * null, so TierResolver.resolve falls through to autoTier.
 */
package com.cytador.client.compat;

import com.cytador.CytaDor;
import com.cytador.client.color.OutlineTier;
import com.cytador.platform.PlatformHelper;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class ApotheosisCompat {
    /**
     * Null until the first isLoaded call, after which the result is cached, so the mod check and
     * its log line run once.
     */
    private static Boolean loaded;
    private static boolean resolved;
    // Composant de rareté Apotheosis, résolu à la première utilisation.
    private static DataComponentType<?> rarityComponent;

    private ApotheosisCompat() {
    }

    public static boolean isLoaded() {
        if (loaded == null) {
            loaded = PlatformHelper.isModLoaded("apotheosis");
            CytaDor.LOGGER.info("AS-Outline: Apotheosis détecté = {}", loaded);
        }
        return loaded;
    }

    private static void resolve() {
        if (resolved) return;
        // Set before the lookup, so an absent mod or a thrown exception still counts as resolved
        // and the lookup is never retried.
        resolved = true;
        if (!isLoaded()) return;
        try {
            rarityComponent = BuiltInRegistries.DATA_COMPONENT_TYPE
                    .get(net.minecraft.resources.Identifier.fromNamespaceAndPath("apotheosis", "rarity"))
                    .map(h -> (DataComponentType<?>) h.value())
                    .orElse(null);
            CytaDor.LOGGER.info("AS-Outline: Apotheosis rarity component {}",
                    rarityComponent != null ? "résolu" : "INTROUVABLE (format changé ?)");
        } catch (Throwable t) {
            rarityComponent = null;
        }
    }

    public static OutlineTier tierOf(ItemStack stack) {
        if (!isLoaded()) return null;
        resolve();
        if (rarityComponent == null) return null;

        Object value;
        try {
            value = stack.get(rarityComponent);
        } catch (Throwable t) {
            return null;
        }
        if (value == null) return null;
        return mapToTier(value);
    }

    // Détection de l'échelon par le texte de la valeur + tout accesseur Identifier sans argument.
    private static OutlineTier mapToTier(Object value) {
        StringBuilder probe = new StringBuilder();
        try {
            probe.append(value);
        } catch (Throwable ignored) {
        }
        try {
            // Invokes each public zero-argument method returning Identifier and appends its
            // result. An exception from any of them ends the loop but keeps the text gathered so
            // far.
            for (Method m : value.getClass().getMethods()) {
                if (m.getParameterCount() == 0
                        && m.getReturnType() == net.minecraft.resources.Identifier.class) {
                    Object r = m.invoke(value);
                    if (r != null) probe.append(' ').append(r);
                }
            }
        } catch (Throwable ignored) {
        }
        // Order matters because "uncommon" contains "common". For example, "apotheosis:uncommon"
        // matches no mythic, epic or rare check, then hits uncommon and returns UNCOMMON rather
        // than COMMON.
        String id = probe.toString().toLowerCase(java.util.Locale.ROOT);
        if (id.contains("mythic")) return OutlineTier.MYTHIC;
        if (id.contains("epic")) return OutlineTier.EPIC;
        if (id.contains("rare")) return OutlineTier.RARE;
        if (id.contains("uncommon")) return OutlineTier.UNCOMMON;
        if (id.contains("common")) return OutlineTier.COMMON;
        return null;
    }
}
