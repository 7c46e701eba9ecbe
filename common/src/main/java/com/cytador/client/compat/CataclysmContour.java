/*
 * Declares which cataclysm weapons, tools and shields show only the outer ring, with no inner
 * outline layer.
 */
package com.cytador.client.compat;

import java.util.List;

public final class CataclysmContour implements ContourCompat.ModEntry {
	@Override public String namespace() { return "cataclysm"; }
	/**
	 * False means only the ids listed below are ring-only, not the whole cataclysm namespace.
	 */
	@Override public boolean ringAll() { return false; }
	/**
	 * For example, black_steel_pickaxe becomes cataclysm:black_steel_pickaxe in ITEMS, which
	 * ringOnly then tests against the stack's registry key.
	 */
	@Override public List<String> ringItems() { return List.of("ancient_spear", "astrape", "athame", "azure_sea_shield", "black_steel_axe", "black_steel_hoe", "black_steel_pickaxe", "black_steel_shovel", "black_steel_sword", "black_steel_targe", "brontes", "ceraunus", "coral_bardiche", "coral_spear", "cursed_bow", "gauntlet_of_bulwark", "gauntlet_of_guard", "gauntlet_of_maelstrom", "infernal_forge", "khopesh", "laser_gatling", "meat_shredder", "sandstorm_in_a_bottle", "soul_render", "the_annihilator", "the_immolator", "the_incinerator", "tidal_claws", "void_forge", "wrath_of_the_desert"); }
}
