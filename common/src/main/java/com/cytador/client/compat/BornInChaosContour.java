/*
 * Gives a ring-only outline to the listed born_in_chaos_v1 weapons, staffs and charms. The mod's
 * other items are left alone.
 */
package com.cytador.client.compat;

import java.util.List;

public final class BornInChaosContour implements ContourCompat.ModEntry {
	/**
	 * This must equal the namespace of the item registry key exactly, including the _v1 suffix. If
	 * it differs, none of the ids below ever match.
	 */
	@Override public String namespace() { return "born_in_chaos_v1"; }
	@Override public boolean ringAll() { return false; }
	/**
	 * Ids are bare paths compared by exact string equality after the namespace prefix is added, so
	 * a misspelt id silently never matches.
	 */
	@Override public List<String> ringItems() { return List.of("birch_branches", "bonescaller_staff", "carrot_sword", "charmof_endurance", "charmof_fury", "charmof_power", "charmof_resistance", "charmof_stealth", "dark_ritual_dagger", "darkwarblade", "frostbitten_blade", "great_reaper_axe", "icy_sweetness", "intoxicating_dagger", "nightmare_scythe", "nut_hammer", "pumpkinhandgun", "pumpkinstaffa", "sharpened_dark_metal_sword", "shell_mace", "skullbreaker_hammer", "soul_cutlass", "soulbane", "spider_bite_sword", "spiritual_sword", "staff_of_magic_arrows", "staffof_blindness", "stormcallers_horn", "supreme_measure", "sweet_axe", "sweet_sword", "trident_hayfork", "wood_splitter_axe"); }
}
