/*
 * Declares the ContourCompat.ModEntry for namespace "paladins": ringAll() always answers false,
 * and ringItems() returns a fixed list of bare item paths.
 */
package com.cytador.client.compat;

import java.util.List;

public final class PaladinsContour implements ContourCompat.ModEntry {
    @Override
    public String namespace() {
        return "paladins";
    }

    @Override
    public boolean ringAll() {
        return false;
    }

    @Override
    public List<String> ringItems() {
        return List.of("acolyte_wand", "aeternium_claymore", "aeternium_great_hammer", "aeternium_kite_shield", "aeternium_mace", "aether_claymore", "aether_great_hammer", "aether_holy_staff", "aether_kite_shield", "aether_mace", "diamond_claymore", "diamond_great_hammer", "diamond_holy_staff", "diamond_holy_wand", "diamond_kite_shield", "diamond_mace", "golden_claymore", "golden_great_hammer", "golden_kite_shield", "golden_mace", "holy_staff", "holy_wand", "iron_claymore", "iron_great_hammer", "iron_kite_shield", "iron_mace", "netherite_claymore", "netherite_great_hammer", "netherite_holy_staff", "netherite_holy_wand", "netherite_kite_shield", "netherite_mace", "ruby_claymore", "ruby_great_hammer", "ruby_holy_staff", "ruby_kite_shield", "ruby_mace", "stone_claymore", "stone_great_hammer", "wooden_great_hammer");
    }
}
