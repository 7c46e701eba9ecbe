package com.cytador.client.debug;

import com.cytador.client.color.OutlineTargets;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Générateur de coffres pour vérifier l'outline à grande échelle.
 *
 * <p>Compose un stack enchanté de chaque item enchantable, endommageable, non
 * équipable et outliné, puis pose des doubles coffres à côté du joueur et les
 * remplit via des commandes {@code setblock} et {@code item replace}.
 *
 * <p>Les commandes sont mises en file et envoyées au serveur par lots de
 * {@link #PER_TICK} par tick.
 */
public final class TestChests {

	private TestChests() {}

	/**
	 * Slots in one chest half, so a double chest holds 2 × 27 = 54 stacks.
	 */
	private static final int SLOTS = 27;
	/** Bloc posé pour chaque moitié de double coffre. */
	private static final String BLOCK = "minecraft:chest";
	/** Nombre maximal de doubles coffres posés. */
	private static final int MAX_CHESTS = 100;

	/** File de commandes à envoyer, vidée {@link #PER_TICK} par tick. */
	private static final Deque<String> QUEUE = new ArrayDeque<>();
	/**
	 * Example: 100 chests each take 2 setblocks and 54 item commands, 5600 commands in all, which
	 * takes about 94 ticks.
	 */
	private static final int PER_TICK = 60;

	/** L'enchantement posé de préférence sur les items composés. */
	private static final Identifier PREFERRED = Identifier.fromNamespaceAndPath("minecraft", "unbreaking");

	/** Ajoute l'enchantement préféré s'il est applicable, sinon le premier applicable. */
	private static boolean enchant(ItemStack stack, HolderLookup.RegistryLookup<Enchantment> registry) {
		Holder<Enchantment> chosen = null;
		// Unbreaking wins if it applies; otherwise the first applicable enchantment in registry
		// order is used.
		for (Holder.Reference<Enchantment> ref : registry.listElements().toList()) {
			if (!ref.value().canEnchant(stack)) continue;
			if (ref.key().identifier().equals(PREFERRED)) { chosen = ref; break; }
			if (chosen == null) chosen = ref;
		}
		if (chosen == null) return false;
		// Starting from an empty set leaves the stack with exactly one enchantment, at level 1.
		ItemEnchantments.Mutable set = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
		set.set(chosen, 1);
		EnchantmentHelper.setEnchantments(stack, set.toImmutable());
		return true;
	}

	/** Argument d'item pour la commande : {@code minecraft:bow} ou {@code minecraft:bow[...]}. */
	private static String describe(ItemStack stack) {
		Identifier item = BuiltInRegistries.ITEM.getKey(stack.getItem());
		Identifier enchId = null;
		Iterator<Object2IntMap.Entry<Holder<Enchantment>>> it =
				EnchantmentHelper.getEnchantmentsForCrafting(stack).entrySet().iterator();
		// Only the first enchantment goes into the command; the stacks built here carry only one.
		if (it.hasNext()) {
			enchId = it.next().getKey().unwrapKey().map(k -> k.identifier()).orElse(null);
		}
		// An enchantment without a registry key gives the bare item id.
		if (enchId == null) return item.toString();
		return item + "[minecraft:enchantments={\"" + enchId + "\":1}]";
	}

	/**
	 * Construit la liste de commandes sans rien envoyer : elles partent ensuite par ticks.
	 * Un second appel pendant le remplissage l'annule.
	 */
	public static Component build() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) {
			return Component.literal("§cAS-Outline§r : pas de monde charge.");
		}
		// A non-empty queue means a fill is still being sent, so a second call cancels it instead
		// of queuing another.
		if (!QUEUE.isEmpty()) {
			QUEUE.clear();
			return Component.literal("§dAS-Outline§r : remplissage en cours annule.");
		}

		Registry<Enchantment> enchants = mc.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);

		// Composer les stacks d'abord : seuls les items enchantés et effectivement outlinés sont gardés.
		List<ItemStack> stacks = new ArrayList<>();
		for (Item item : BuiltInRegistries.ITEM) {
			ItemStack stack = new ItemStack(item);
			if (!stack.isEnchantable()) continue;
			// Les objets équipables (armures, élytres...) sont exclus.
			if (item.components().has(DataComponents.EQUIPPABLE)) continue;
			if (!stack.isDamageableItem()) continue;
			// Enchanting happens before shouldOutline, so the outline check sees the enchanted
			// stack.
			if (!enchant(stack, enchants)) continue;
			if (!OutlineTargets.shouldOutline(stack)) continue;
			stacks.add(stack);
		}
		if (stacks.isEmpty()) {
			return Component.literal("§cAS-Outline§r : aucun item enchantable trouve.");
		}

		// Ceiling division: 120 stacks need (120 + 53) / 54 = 3 double chests, capped at
		// MAX_CHESTS.
		int chests = Math.min(MAX_CHESTS, (stacks.size() + SLOTS * 2 - 1) / (SLOTS * 2));
		// Stacks beyond the capped capacity are left out and counted in the message.
		int placedItems = Math.min(stacks.size(), chests * SLOTS * 2);
		BlockPos origin = mc.player.blockPosition().above();
		// The chests form a near-square grid: 10 chests give 4 columns and 3 rows.
		int cols = Math.max(1, (int) Math.ceil(Math.sqrt(chests)));

		int stackIndex = 0;
		for (int c = 0; c < chests; c++) {
			int col = c % cols;
			int row = c / cols;
			// Columns are 2 blocks apart along x, starting 2 blocks from the player.
			int x = origin.getX() + 2 + col * 2;
			int y = origin.getY();
			// Rows are 3 apart: two blocks for the chest plus one gap.
			int z = origin.getZ() + row * 3; // une double chest occupe deux cases

			// Both halves face west, with type right at z and type left at z + 1, so they form one
			// double chest.
			QUEUE.add("setblock " + x + " " + y + " " + z
					+ " " + BLOCK + "[facing=west,type=right] replace");
			QUEUE.add("setblock " + x + " " + y + " " + (z + 1)
					+ " " + BLOCK + "[facing=west,type=left] replace");

			for (int half = 0; half < 2; half++) {
				int zi = z + half;
				for (int slot = 0; slot < SLOTS; slot++) {
					// The last chest may be only partly filled; once the items run out, no more
					// commands are queued.
					if (stackIndex >= placedItems) break;
					ItemStack stack = stacks.get(stackIndex++);
					QUEUE.add("item replace block " + x + " " + y + " " + zi
							+ " container." + slot + " with " + describe(stack));
				}
			}
		}
		String msg = "§dAS-Outline§r : " + placedItems + " items dans " + chests + " doubles coffres";
		if (placedItems < stacks.size()) {
			msg += " §7(" + (stacks.size() - placedItems) + " ignores, plafond de " + MAX_CHESTS + " coffres)";
		}
		return Component.literal(msg);
	}

	/** Vide la file de commandes par lots de {@link #PER_TICK}, chaque tick. */
	public static void tick() {
		if (QUEUE.isEmpty()) return;
		Minecraft mc = Minecraft.getInstance();
		// Without a player or connection, all pending commands are dropped.
		if (mc.player == null || mc.player.connection == null) {
			QUEUE.clear();
			return;
		}
		for (int i = 0; i < PER_TICK && !QUEUE.isEmpty(); i++) {
			mc.player.connection.sendCommand(QUEUE.poll());
		}
	}
}
