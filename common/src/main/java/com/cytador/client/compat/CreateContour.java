/*
 * Lists ten create handheld tools, such as the wrench and potato_cannon, as ring-only.
 */
package com.cytador.client.compat;

import java.util.List;

public final class CreateContour implements ContourCompat.ModEntry {
	@Override public String namespace() { return "create"; }
	/**
	 * False keeps the rest of the create namespace on full outlines; only these exact ids get the
	 * ring-only treatment.
	 */
	@Override public boolean ringAll() { return false; }
	@Override public List<String> ringItems() { return List.of("cardboard_sword", "extendo_grip", "handheld_worldshaper", "linked_controller", "potato_cannon", "red_sand_paper", "sand_paper", "super_glue", "wand_of_symmetry", "wrench"); }
}
