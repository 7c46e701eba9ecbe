/*
 * Marks the extradelight cookie and gingerbread tools and the offset spatulas as ring-only.
 */
package com.cytador.client.compat;

import java.util.List;

public final class ExtraDelightContour implements ContourCompat.ModEntry {
	@Override public String namespace() { return "extradelight"; }
	@Override public boolean ringAll() { return false; }
	/**
	 * Each spatula material is listed separately because matching uses exact ids, not prefixes.
	 */
	@Override public List<String> ringItems() { return List.of("gingerbread_pickaxe", "gingerbread_sword", "offset_spatula", "offset_spatula_diamond", "offset_spatula_gold", "offset_spatula_iron", "offset_spatula_netherite", "offset_spatula_wood", "sugar_cookie_pickaxe", "sugar_cookie_sword"); }
}
