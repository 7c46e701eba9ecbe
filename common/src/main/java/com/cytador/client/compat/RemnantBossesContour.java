/*
 * Supplies the remnant_bosses entry for ContourCompat, with ringAll off and ringItems naming two
 * items.
 */
package com.cytador.client.compat;

import java.util.List;

public final class RemnantBossesContour implements ContourCompat.ModEntry {
    @Override public String namespace() { return "remnant_bosses"; }
    @Override public boolean ringAll() { return false; }
    /**
     * The names are bare item paths, with no namespace prefix.
     */
    @Override public List<String> ringItems() { return List.of("fang_on_a_stick", "ossukage_sword"); }
}
