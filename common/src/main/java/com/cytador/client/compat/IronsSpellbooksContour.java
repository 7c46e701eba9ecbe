/*
 * Declares the ContourCompat.ModEntry for namespace "irons_spellbooks": ringAll() is constant
 * false, and ringItems() returns a fixed, unmodifiable list of bare item paths.
 */
package com.cytador.client.compat;

import java.util.List;

public final class IronsSpellbooksContour implements ContourCompat.ModEntry {
    @Override
    public String namespace() {
        return "irons_spellbooks";
    }

    @Override
    public boolean ringAll() {
        return false;
    }

    @Override
    public List<String> ringItems() {
        return List.of("artificer_cane", "blood_staff", "graybeard_staff", "ice_staff", "pyrium_staff", "staff_of_the_nines");
    }
}
