/*
 * Marks the ae2 network_tool as ring-only: it keeps the outer ring and glow but loses the inner
 * outline layer.
 */
package com.cytador.client.compat;

import java.util.List;

public final class AppliedEnergisticsContour implements ContourCompat.ModEntry {
	@Override public String namespace() { return "ae2"; }
	@Override public boolean ringAll() { return false; }
	@Override public List<String> ringItems() { return List.of("network_tool"); }
}
