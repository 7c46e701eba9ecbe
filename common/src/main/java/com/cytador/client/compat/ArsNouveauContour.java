/*
 * Makes ars_nouveau:spell_bow ring-only. Because ringAll is false, the mod's other items keep the
 * inner layer.
 */
package com.cytador.client.compat;

import java.util.List;

public final class ArsNouveauContour implements ContourCompat.ModEntry {
	@Override public String namespace() { return "ars_nouveau"; }
	@Override public boolean ringAll() { return false; }
	@Override public List<String> ringItems() { return List.of("spell_bow"); }
}
