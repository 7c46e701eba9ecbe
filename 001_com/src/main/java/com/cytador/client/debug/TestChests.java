/*
 * Builds a debug scene of double chests beside the player, filled with registry items that pass a
 * set of filters and each carry one level-1 enchantment. build prepares setblock and item replace
 * commands in a shared queue and returns a chat summary at once; tick must then be called
 * repeatedly to send them in batches.
 */
package com.cytador.client.debug;

import com.cytador.client.color.OutlineTargets;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class TestChests {
    private static final int SLOTS = 27;
    /**
     * A full double chest needs 56 commands: two setblock plus 54 item replace.
     */
    private static final int PER_TICK = 60;
    private static final int MAX_CHESTS = 100;

    private TestChests() {}

    /**
     * Shared by build and tick; it is drained from the head, so commands run in the order they
     * were queued.
     */
    private static final Deque<String> QUEUE = new ArrayDeque<>();

    private static final ResourceLocation PREFERRED =
            ResourceLocation.fromNamespaceAndPath("minecraft", "unbreaking");

    public static Component build() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return Component.literal("§cAS-Outline§r : pas de monde charge.");
        // Calling build again before the queue drains cancels the pending fill instead of queuing
        // a second one.
        if (!QUEUE.isEmpty()) { QUEUE.clear(); return Component.literal("§dAS-Outline§r : remplissage en cours annule."); }

        HolderLookup.RegistryLookup<Enchantment> enchantments =
                mc.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);

        List<ItemStack> items = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack s = new ItemStack(item);
            if (!s.isEnchantable()) continue;
            if (item instanceof ArmorItem) continue;            // ignore les armures
            if (!s.isDamageableItem()) continue;                // ignore les items sans durabilite
            if (!enchant(s, enchantments)) continue;            // exclut aussi les items sans enchantement applicable
            // Runs after enchant, so shouldOutline receives the stack with its enchantment already
            // set.
            if (!OutlineTargets.shouldOutline(s)) continue;
            items.add(s);
        }
        if (items.isEmpty()) return Component.literal("§cAS-Outline§r : aucun item enchantable trouve.");

        // Ceiling division by 54 slots per double chest, capped at MAX_CHESTS: 130 items give 3
        // chests, all placed; 6000 items give 100 chests, 5400 placed and 600 ignored.
        int chests = Math.min(MAX_CHESTS, (items.size() + 54 - 1) / 54);
        int placed = Math.min(items.size(), chests * SLOTS * 2);

        // grille a cote du joueur, un bloc au-dessus de ses pieds
        BlockPos base = mc.player.blockPosition().above();
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(chests)));

        int idx = 0;
        for (int c = 0; c < chests; c++) {
            int col = c % cols, row = c / cols;

            // x steps by 2 and z by 3, so each double chest, spanning bz and bz+1, keeps a
            // one-block gap to its neighbours.
            int bx = base.getX() + 2 + col * 2, by = base.getY(), bz = base.getZ() + row * 3;

            // les deux moities forment un double coffre, remplies l'une apres l'autre
            QUEUE.add("setblock " + bx + " " + by + " " + bz + " minecraft:chest[facing=west,type=right] replace");
            QUEUE.add("setblock " + bx + " " + by + " " + (bz+1) + " minecraft:chest[facing=west,type=left] replace");

            for (int half = 0; half < 2; half++) {
                int z = bz + half;
                // idx carries across halves and chests, so only the last chest may be partly
                // filled.
                for (int s = 0; s < SLOTS && idx < placed; s++, idx++) {
                    QUEUE.add("item replace block " + bx + " " + by + " " + z + " container." + s + " with " + describe(items.get(idx)));
                }
            }
        }

        String msg = "§dAS-Outline§r : " + placed + " items dans " + chests + " doubles coffres";
        if (placed < items.size()) msg += " §7(" + (items.size() - placed) + " ignores, plafond de " + MAX_CHESTS + " coffres)";
        return Component.literal(msg);
    }

    /**
     * Applies one level-1 enchantment: the preferred one if it can enchant the stack, otherwise
     * the first applicable one in listing order. Returns false and leaves the stack unchanged when
     * none applies.
     */
    private static boolean enchant(ItemStack stack, HolderLookup.RegistryLookup<Enchantment> registry) {
        Holder<Enchantment> chosen = null;
        for (Holder.Reference<Enchantment> ref : registry.listElements().toList()) {
            if (!ref.value().canEnchant(stack)) continue;
            if (ref.key().location().equals(PREFERRED)) { chosen = ref; break; }
            if (chosen == null) chosen = ref;
        }
        if (chosen == null) return false;

        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(chosen, 1);
        EnchantmentHelper.setEnchantments(stack, enchantments.toImmutable());
        return true;
    }

    /**
     * Builds the command item argument: the id plus the first enchantment found, written at level
     * 1, or the bare id when there is none or its holder has no key.
     */
    private static String describe(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        ResourceLocation ench = null;
        for (Object2IntMap.Entry<Holder<Enchantment>> e : EnchantmentHelper.getEnchantmentsForCrafting(stack).entrySet()) {
            ench = e.getKey().unwrapKey().map(k -> k.location()).orElse(null);
            break;
        }
        if (ench == null) return id.toString();
        return id + "[minecraft:enchantments={\"" + ench + "\":1}]";
    }

    public static void tick() {
        if (QUEUE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Without a player or connection, the remaining commands are dropped rather than kept for
        // later.
        if (mc.player == null || mc.player.connection == null) { QUEUE.clear(); return; }
        for (int i = 0; i < PER_TICK && !QUEUE.isEmpty(); i++) {
            mc.player.connection.sendCommand(QUEUE.poll());
        }
    }
}
