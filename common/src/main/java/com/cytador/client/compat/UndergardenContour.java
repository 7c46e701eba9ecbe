/*
 * Supplies the undergarden entry for ContourCompat, with ringAll off and a single bare item path,
 * cloggrum_shield.
 */
package com.cytador.client.compat;

import java.util.List;

public final class UndergardenContour implements ContourCompat.ModEntry {
    @Override public String namespace() { return "undergarden"; }
    @Override public boolean ringAll() { return false; }
    @Override public List<String> ringItems() { return List.of("cloggrum_shield"); }
}
