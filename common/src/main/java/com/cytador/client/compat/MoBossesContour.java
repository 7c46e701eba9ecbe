/*
 * Declares the ContourCompat.ModEntry for namespace "mobosses": ringAll() is false, and
 * ringItems() names one item path.
 */
package com.cytador.client.compat;

import java.util.List;

public final class MoBossesContour implements ContourCompat.ModEntry {
    @Override
    public String namespace() {
        return "mobosses";
    }

    @Override
    public boolean ringAll() {
        return false;
    }

    @Override
    public List<String> ringItems() {
        return List.of("demon_king_sword");
    }
}
