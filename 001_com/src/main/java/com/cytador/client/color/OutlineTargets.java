package com.cytador.client.color;

import com.cytador.client.CurrentRenderEntity;
import com.cytador.client.OutlineConfig;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Decides which items get an outline: enchanted or foil items, ALWAYS_OUTLINE items
 * and user-added ids, minus the blacklist — and in which display contexts.
 */
public final class OutlineTargets {

    private OutlineTargets() {}

    // Items that are always outlined.
    private static final Set<Item> ALWAYS_OUTLINE = Set.of(
        Items.TOTEM_OF_UNDYING, Items.NETHER_STAR, Items.ENCHANTED_GOLDEN_APPLE,
        Items.DRAGON_EGG, Items.HEART_OF_THE_SEA, Items.ELYTRA, Items.TRIDENT,
        Items.END_CRYSTAL, Items.BEACON
    );

    /** User-added ids ({@code OutlineConfig.customItemIds}), resolved to Items. */
    private static Set<Item> customItems = Set.of();
    /**
     * Starts dirty so the first lookup resolves the configured ids.
     */
    private static boolean customDirty = true;

    /** Mark the custom list stale — cheap; re-resolved lazily on next use. */
    public static void invalidateCustom() { customDirty = true; }

    private static Set<Item> customItems() {
        if (customDirty) {
            // Cleared before resolving, so entries that fail to parse or resolve are dropped and
            // not retried until the next invalidateCustom().
            customDirty = false;
            if (OutlineConfig.customItemIds.isEmpty()) {
                customItems = Set.of();
            } else {
                Set<Item> resolved = new HashSet<>();
                for (String id : OutlineConfig.customItemIds) {
                    try {
                        ResourceLocation rl = ResourceLocation.tryParse(id);
                        if (rl == null) continue;
                        // Unknown ids come back as air, so air is excluded. This also means an
                        // explicit air id is ignored.
                        Item it = BuiltInRegistries.ITEM.get(rl); // air fallback = not found
                        if (it != null && it != Items.AIR) resolved.add(it);
                    } catch (Throwable ignored) {
                        // one bad entry must not break filtering for the rest
                    }
                }
                customItems = resolved;
            }
        }
        return customItems;
    }

    /**
     * Whether an item rendered in this display context may be outlined.
     */
    public static boolean contextAllowed(ItemDisplayContext ctx) {
        // A null context is treated as allowed.
        if (ctx == null) return true;
        // Item frame / fixed placements — own toggle.
        if (ctx == ItemDisplayContext.FIXED) {
            return OutlineConfig.outlineItemFrames;
        }
        // Opt-in override: every other context is allowed.
        if (OutlineConfig.outlineEntityHeld) {
            return true;
        }
        // Dropped items are outlined only when the outlineEntityHeld override is on.
        if (ctx == ItemDisplayContext.GROUND) {
            return false;
        }
        boolean rbHand = ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                      || ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // GUI, first-person and all other non-third-person-hand contexts are always allowed.
        if (!rbHand) return true;
        // Third-person hands: only the local player's own (or an unknown render entity).
        Entity rbEntity = CurrentRenderEntity.get();
        // Only the local player's third-person hands qualify; a missing render entity counts as
        // allowed.
        return rbEntity == null || rbEntity == Minecraft.getInstance().player;
    }

    /**
     * Is this stack an outline target?
     *
     * Order: blacklist → force-all → enchanted / foil → ALWAYS_OUTLINE → custom ids.
     */
    public static boolean shouldOutline(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // Blacklist has absolute priority — suppression overrides EVERYTHING (debug shortcuts
        // included) so a blacklisted item never enters the outline pipeline.
        if (!OutlineConfig.blacklistOff.isEmpty()) {
            ResourceLocation rbKey = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // The blacklist holds full id strings with namespace, e.g. "minecraft:elytra".
            if (rbKey != null && OutlineConfig.blacklistOff.contains(rbKey.toString())) return false;
        }
        // Outline every item when forced.
        if (OutlineConfig.forceOutlineAll) return true;
        if (EnchantmentHelper.hasAnyEnchantments(stack)) return true;
        if (stack.getItem().isFoil(stack)) return true;
        if (ALWAYS_OUTLINE.contains(stack.getItem())) return true;
        // Skips resolving the custom set when no ids are configured.
        if (OutlineConfig.customItemIds.isEmpty()) return false;
        return customItems().contains(stack.getItem());
    }
}
