/*
 * Reduces the outline of the listed fdbosses trophies and gear to the outer ring. The namespace as
 * a whole is not ring-only.
 */
package com.cytador.client.compat;

import java.util.List;

public final class FdBossesContour implements ContourCompat.ModEntry {
	@Override public String namespace() { return "fdbosses"; }
	@Override public boolean ringAll() { return false; }
	@Override public List<String> ringItems() { return List.of("chesed_trophy", "divine_gear", "geburah_trophy", "malkuth_fist", "malkuth_trophy", "phase_sphere"); }
}
