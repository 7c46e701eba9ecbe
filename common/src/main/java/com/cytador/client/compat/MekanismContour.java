/*
 * Declares the ContourCompat.ModEntry for namespace "mekanism": ringAll() is false, and
 * ringItems() names one item path.
 */
package com.cytador.client.compat;

import java.util.List;

public final class MekanismContour implements ContourCompat.ModEntry {
    @Override
    public String namespace() {
        return "mekanism";
    }

    @Override
    public boolean ringAll() {
        return false;
    }

    @Override
    public List<String> ringItems() {
        return List.of("atomic_disassembler");
    }
}
