/*
 * Lists the hazennstuff weapons, staffs and canes that keep only the outer ring and glow, without
 * the inner outline layer. None of them are skipped entirely, because skipItems keeps its empty
 * default.
 */
package com.cytador.client.compat;

import java.util.List;

public final class HazennstuffContour implements ContourCompat.ModEntry {
	@Override public String namespace() { return "hazennstuff"; }
	/**
	 * False keeps hazennstuff out of ALL_NAMESPACES, so a hazennstuff item not listed below still
	 * gets the full outline unless OutlineConfig.blacklistRing names it.
	 */
	@Override public boolean ringAll() { return false; }
	/**
	 * Staged items are matched one by one: ionic_splitter_dormant and ionic_splitter_t1 through t3
	 * are separate keys, so a new stage needs its own id. An id repeated here would collapse in
	 * the HashSet.
	 */
	@Override public List<String> ringItems() { return List.of("ancient_warriors_axe", "astralite_cleaver", "beongae", "blade_of_grass", "blossom_of_the_enchantress", "bountiful_harvest", "ceaseless_void", "coralite_cane", "dawnmaker", "devastator_dormant", "divine_greatsword", "divine_scepter", "draconic_splitter", "enderconic_scepter", "excalibur", "excalibur_divine_gold", "fireblossom_rapier", "firebrand", "frieren_staff", "frostburn_dagger", "glassweaver_scepter", "grimoire_staff", "hammer_of_justice", "hammush", "hazens_excalibur", "ice_pike", "insania_aeternus", "ionic_splitter_dormant", "ionic_splitter_t1", "ionic_splitter_t2", "ionic_splitter_t3", "legionnaire_warlock_axe", "lights_bane", "mage_bane", "malice", "meowmere", "muramasa", "nexus", "nights_edge", "o_fortuna_dormant", "obsidian_claymore", "pickaxe_axe", "pickaxe_axe_divine_gold", "provocation_dormant", "ravens_bane", "rod_of_discord", "skyscorcher", "soul_reaper", "soulcalling_scepter", "spectral_pickaxe", "spectrum", "starfury", "terraprisma", "the_devourer", "thorn_chakram", "tidal_wave", "true_nights_edge", "umbranova_dormant", "vampire_knives", "volcano", "war_flaming_lance", "white_lily_staff", "wisewood_cane"); }
}
