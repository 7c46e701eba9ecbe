/*
 * Declares the ContourCompat.ModEntry for namespace "mowziesmobs": ringAll() is false, and
 * ringItems() names two item paths.
 */
package com.cytador.client.compat;

import java.util.List;

public final class MowziesMobsContour implements ContourCompat.ModEntry {
    @Override
    public String namespace() {
        return "mowziesmobs";
    }

    @Override
    public boolean ringAll() {
        return false;
    }

    @Override
    public List<String> ringItems() {
        return List.of("spear", "wrought_axe");
    }
}
