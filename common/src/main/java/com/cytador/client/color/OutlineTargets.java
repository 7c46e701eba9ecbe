/*
 * Decides whether an item stack gets an outline, and in which render contexts and for which
 * holder. shouldOutline checks the stack: a blacklist first, then a force-all switch, then
 * enchantment or foil, a built-in set, and a config list of extra item ids. contextAllowed and
 * porteurAutorise check where it is drawn, using the entity that CurrentRenderEntity reports for
 * the current render. The extra ids are turned into items lazily and cached until
 * invalidateCustom() marks them dirty.
 */
package com.cytador.client.color;

import com.cytador.client.CurrentRenderEntity;
import com.cytador.client.OutlineConfig;
import com.cytador.client.debug.OutlineDebug;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class OutlineTargets {

    private OutlineTargets() {}

    /**
     * Outlined even with no enchantment or foil, unless blacklisted.
     */
    private static final Set<Item> ALWAYS_OUTLINE = Set.of(
            Items.TOTEM_OF_UNDYING,
            Items.NETHER_STAR,
            Items.ENCHANTED_GOLDEN_APPLE,
            Items.DRAGON_EGG,
            Items.HEART_OF_THE_SEA,
            Items.ELYTRA,
            Items.END_CRYSTAL,
            Items.BEACON
    );

    private static Set<Item> customItems = Set.of();
    /**
     * Starts dirty so the first lookup resolves the config list; invalidateCustom() must be called
     * after customItemIds changes, or the old set stays in use.
     */
    private static boolean customDirty = true;

    public static void invalidateCustom() { customDirty = true; }

    /**
     * Rebuilds the set only when dirty. The flag is cleared before resolving, so a failing entry
     * does not force a retry on every call.
     */
    private static Set<Item> customItems() {
        if (customDirty) {
            customDirty = false;
            if (OutlineConfig.customItemIds.isEmpty()) {
                customItems = Set.of();
            } else {
                Set<Item> resolved = new HashSet<>();
                for (String id : OutlineConfig.customItemIds) {
                    try {
                        Identifier rl = Identifier.tryParse(id);
                        if (rl == null) continue;
                        Item it = BuiltInRegistries.ITEM.get(rl)
                                .map(Holder::value)
                                .orElse(null);
                        // Unparseable ids, ids missing from the registry and air are skipped
                        // silently; duplicates collapse in the set.
                        if (it != null && it != Items.AIR) resolved.add(it);
                    } catch (Throwable ignored) {}
                }
                customItems = resolved;
            }
        }
        return customItems;
    }

    /**
     * Checks run in a fixed order: null allows, GUI always denies, FIXED follows the item-frame
     * setting. If outlineEntityHeld is on, every remaining context is allowed, GROUND included.
     * Otherwise GROUND is denied and third-person hands are allowed only for the local player or
     * an unknown entity.
     */
    public static boolean contextAllowed(ItemDisplayContext ctx) {
        if (ctx == null) return true;
        if (ctx == ItemDisplayContext.GUI) return false;

        if (ctx == ItemDisplayContext.FIXED) return OutlineConfig.outlineItemFrames;

        if (OutlineConfig.outlineEntityHeld) return true;

        if (ctx == ItemDisplayContext.GROUND) return false;

        // Contexts other than the two third-person hands, such as first-person, are allowed
        // without checking the entity.
        boolean rbHand = ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        if (!rbHand) return true;

        Entity rbEntity = CurrentRenderEntity.get();
        if (OutlineDebug.enabled) {
            OutlineDebug.bump("T.gardeEntite." + ctx,
                    rbEntity == null ? "NULLE" : rbEntity.getType().toString());
        }
        // A null current entity counts as the player, so rendering with no recorded entity is not
        // filtered out.
        return rbEntity == null || rbEntity == Minecraft.getInstance().player;
    }

    /**
     * Judges the current entity alone: none or the local player is allowed, item frames follow the
     * item-frame setting, and any other entity follows outlineEntityHeld.
     */
    public static boolean porteurAutorise() {
        Entity rbEnt = CurrentRenderEntity.get();
        if (OutlineDebug.enabled)
            OutlineDebug.bump("T.porteur",
                    rbEnt == null ? "NUL" : rbEnt.getType().toString());
        if (rbEnt == null) return true;
        if (rbEnt == Minecraft.getInstance().player) return true;
        if (rbEnt instanceof ItemFrame) return OutlineConfig.outlineItemFrames;
        return OutlineConfig.outlineEntityHeld;
    }

    public static boolean shouldOutline(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;

        // The blacklist is checked before forceOutlineAll, so a blacklisted item is never outlined
        // even in force-all mode.
        if (!OutlineConfig.blacklistOff.isEmpty()) {
            Identifier rbKey = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (rbKey != null && OutlineConfig.blacklistOff.contains(rbKey.toString())) return false;
        }

        if (OutlineConfig.forceOutlineAll) {
            OutlineDebug.bump("D.toutCibler.accepte");
            return true;
        }

        // Enchanted items and items whose isFoil is true qualify before the fixed and custom sets
        // are consulted.
        if (EnchantmentHelper.hasAnyEnchantments(stack)) return true;
        if (stack.getItem().isFoil(stack)) return true;
        if (ALWAYS_OUTLINE.contains(stack.getItem())) return true;

        // Skips resolving the custom set when the config list is empty.
        if (OutlineConfig.customItemIds.isEmpty()) return false;
        return customItems().contains(stack.getItem());
    }
}
