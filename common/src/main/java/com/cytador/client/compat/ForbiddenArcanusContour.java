/*
 * Declares the forbidden_arcanus gavels, draco_arcanus tools and a few utility items as ring-only.
 */
package com.cytador.client.compat;

import java.util.List;

public final class ForbiddenArcanusContour implements ContourCompat.ModEntry {
	@Override public String namespace() { return "forbidden_arcanus"; }
	@Override public boolean ringAll() { return false; }
	/**
	 * Each gavel material is its own entry because ITEMS holds exact namespace:path strings, such
	 * as forbidden_arcanus:iron_blacksmith_gavel. A new variant needs its own id here.
	 */
	@Override public List<String> ringItems() { return List.of("diamond_blacksmith_gavel", "draco_arcanus_axe", "draco_arcanus_hoe", "draco_arcanus_pickaxe", "draco_arcanus_scepter", "draco_arcanus_shovel", "draco_arcanus_sword", "golden_blacksmith_gavel", "iron_blacksmith_gavel", "netherite_blacksmith_gavel", "reinforced_deorum_blacksmith_gavel", "smelter_prism", "soul_extractor", "stone_blacksmith_gavel", "wooden_blacksmith_gavel"); }
}
