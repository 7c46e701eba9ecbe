/*
 * Declares the ContourCompat.ModEntry for namespace "netherman": ringAll() is false, and
 * ringItems() names three item paths.
 */
package com.cytador.client.compat;

import java.util.List;

public final class NethermanContour implements ContourCompat.ModEntry {
    @Override
    public String namespace() {
        return "netherman";
    }

    @Override
    public boolean ringAll() {
        return false;
    }

    @Override
    public List<String> ringItems() {
        return List.of("azazel_scythe", "azazel_shield", "azazel_spear");
    }
}
