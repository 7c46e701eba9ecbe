/*
 * Declares the ContourCompat.ModEntry for namespace "mahoutsukai": ringAll() is constant false,
 * and ringItems() returns a fixed, unmodifiable, alphabetically ordered list of bare item paths
 * with no namespace part.
 */
package com.cytador.client.compat;

import java.util.List;

public final class MahouTsukaiContour implements ContourCompat.ModEntry {
    @Override
    public String namespace() {
        return "mahoutsukai";
    }

    @Override
    public boolean ringAll() {
        return false;
    }

    @Override
    public List<String> ringItems() {
        return List.of("caliburn", "clarent", "dagger", "hammer", "kodoku", "morgan", "mystic_code", "mystic_code_first_sorcery", "mystic_staff", "nobu", "proximity_projection_keys", "rhongomyniad", "spatial_disorientation_staff", "staff_emrys", "theripper", "treasury_projection_gauntlet", "weapon_projectile_bow", "william");
    }
}
