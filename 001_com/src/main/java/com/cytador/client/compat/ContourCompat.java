package com.cytador.client.compat;

import com.cytador.client.OutlineConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * AS-Outline : la liste des outils « anneau extérieur seul » ({@link #ringOnly}) et des items sans
 * aucun contour ({@link #skipOutline}), déclarés mod par mod via {@link ModEntry}.
 */
public final class ContourCompat {

	private ContourCompat() {}

	/**
	 * Ids in ringItems and skipItems are bare paths; the static block prefixes them with
	 * namespace() and ':'. ringAll makes every item of the namespace ring-only.
	 */
	public interface ModEntry {
		String namespace();
		boolean ringAll();
		List<String> ringItems();
		/** Items de ce mod sans aucun contour. Vide par défaut. */
		default List<String> skipItems() { return List.of(); }
	}

	// Mods entièrement en « anneau uniquement » (tous leurs items).
	private static final Set<String> ALL_NAMESPACES = new HashSet<>();
	/**
	 * Items précis « anneau uniquement » (pas du skip).
	 */
	private static final Set<String> ITEMS = new HashSet<>();
	/**
	 * MASQUE des items « aucun contour » (pas d'outline du tout). Vide sauf si un {@link ModEntry}
	 * déclare des {@code skipItems} (défaut : aucun). {@link #skipOutline} filtre.
	 */
	private static final Set<String> SKIPPED = new HashSet<>();

	/**
	 * Entrées par mod, dans l'ordre.
	 */
	private static final List<ModEntry> ENTRIES = List.of(
			new SilentGearContour(), new IronsSpellbooksContour(), new OritechContour(), new ArsNouveauContour(),
			new MekanismContour(), new WitherSkeletonTweaksContour(), new AppliedEnergisticsContour(), new FdBossesContour(),
			new CreateStuffAdditionsContour(), new CreateBigCannonsContour(), new CreateContour(), new MahouTsukaiContour(),
			new CataclysmContour(), new HazennstuffContour(), new MacabreContour(), new BlockFactorysBossesContour(),
			new BornInChaosContour(), new EternalStarlightContour(), new LegendaryMonstersContour(), new MowziesMobsContour(),
			new NethermanContour(), new IceAndFireContour(), new SimplySwordsContour(), new PaladinsContour(),
			new ForbiddenArcanusContour(), new UndergardenContour(), new ArmorOfTheAgesContour(), new MoBossesContour(),
			new RemnantBossesContour(), new ExtraDelightContour()
	);

	static {
		// Runs once at class load. Everything lands in sets, so entry order does not change any
		// result and a duplicate id is harmless. Example: "ae2" plus "network_tool" stores
		// "ae2:network_tool".
		for (ModEntry e : ENTRIES) {
			if (e.ringAll()) ALL_NAMESPACES.add(e.namespace());
			for (String id : e.ringItems()) ITEMS.add(e.namespace() + ":" + id);
			for (String id : e.skipItems()) SKIPPED.add(e.namespace() + ":" + id);
		}
	}

	/** True si cet item doit garder l'ANNEAU + la glow mais SANS la couche intérieure. */
	public static boolean ringOnly(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return false;
		ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (key == null) return false;
		// Null or empty stacks are never ring-only. Otherwise true if the full id is in the config
		// blacklist, the whole namespace is flagged, or the exact id is listed. Lookups are exact
		// and case-sensitive.
		return OutlineConfig.blacklistRing.contains(key.toString()) || ALL_NAMESPACES.contains(key.getNamespace()) || ITEMS.contains(key.toString());
	}

	/**
	 * True si l'item ne DOIT AUCUN contour (ni anneau ni intérieur). Toujours false si aucun mod ne
	 * le liste en {@code skipItems}.
	 */
	public static boolean skipOutline(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return false;
		ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
		// Reads SKIPPED only. A ring-only item is not skipped unless it is also listed here.
		return key != null && SKIPPED.contains(key.toString());
	}
}
