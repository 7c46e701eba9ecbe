/*
 * Makes the listed iceandfire gauntlets, troll weapons and gorgon_head ring-only.
 */
package com.cytador.client.compat;

import java.util.List;

public final class IceAndFireContour implements ContourCompat.ModEntry {
	@Override public String namespace() { return "iceandfire"; }
	@Override public boolean ringAll() { return false; }
	/**
	 * Colour and biome variants, such as the red, white and yellow gauntlets, are separate
	 * registry ids, so each one must be listed.
	 */
	@Override public List<String> ringItems() { return List.of("deathworm_gauntlet_red", "deathworm_gauntlet_white", "deathworm_gauntlet_yellow", "gorgon_head", "troll_weapon_axe", "troll_weapon_column", "troll_weapon_column_forest", "troll_weapon_column_frost", "troll_weapon_hammer", "troll_weapon_trunk", "troll_weapon_trunk_frost"); }
}
