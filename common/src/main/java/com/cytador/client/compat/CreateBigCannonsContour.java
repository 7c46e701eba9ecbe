/*
 * Marks the createbigcannons ram_rod and worm as ring-only, keeping their ring and glow but
 * dropping the inner layer.
 */
package com.cytador.client.compat;

import java.util.List;

public final class CreateBigCannonsContour implements ContourCompat.ModEntry {
	@Override public String namespace() { return "createbigcannons"; }
	@Override public boolean ringAll() { return false; }
	@Override public List<String> ringItems() { return List.of("ram_rod", "worm"); }
}
