/*
 * Lists armoroftheages:bamboo_hat as ring-only. The other items of this mod keep their full
 * outline.
 */
package com.cytador.client.compat;

import java.util.List;

public final class ArmorOfTheAgesContour implements ContourCompat.ModEntry {
	@Override public String namespace() { return "armoroftheages"; }
	@Override public boolean ringAll() { return false; }
	@Override public List<String> ringItems() { return List.of("bamboo_hat"); }
}
