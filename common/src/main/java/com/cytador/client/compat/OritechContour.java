/*
 * Declares the ContourCompat.ModEntry for namespace "oritech": ringAll() is false, and ringItems()
 * names three item paths.
 */
package com.cytador.client.compat;

import java.util.List;

public final class OritechContour implements ContourCompat.ModEntry {
    @Override
    public String namespace() {
        return "oritech";
    }

    @Override
    public boolean ringAll() {
        return false;
    }

    @Override
    public List<String> ringItems() {
        return List.of("portable_laser", "promethium_axe", "promethium_pickaxe");
    }
}
