/*
 * Declares the ContourCompat.ModEntry for namespace "macabre": ringAll() always answers false, and
 * ringItems() returns a fixed list of bare item paths. No state is kept, so every call returns an
 * equal list.
 */
package com.cytador.client.compat;

import java.util.List;

public final class MacabreContour implements ContourCompat.ModEntry {
    @Override
    public String namespace() {
        return "macabre";
    }

    @Override
    public boolean ringAll() {
        return false;
    }

    @Override
    public List<String> ringItems() {
        return List.of("abhorrent_axe", "abhorrent_dagger", "abhorrent_hoe", "abhorrent_mace", "abhorrent_pickaxe", "abhorrent_shovel", "abhorrent_spear", "abhorrent_sword", "bag_of_gore", "blaster", "blood_clot_axe", "blood_clot_hoe", "blood_clot_mace", "blood_clot_pickaxe", "blood_clot_shovel", "blood_clot_spear", "blood_clot_sword", "blood_cloth_dagger", "bonecrusher", "brittle_axe", "brittle_hoe", "brittle_pickaxe", "brittle_shovel", "brittle_sword", "call_from_below", "carver", "chanisword", "company_from_below", "crippler", "dired_shovel", "doubleslit", "drenched_axe", "drenched_hoe", "drenched_pickaxe", "drenched_shovel", "drenched_sword", "dried_axe", "dried_hoe", "dried_pickaxe", "dried_sword", "fearmonger", "ferrum_axe", "ferrum_dagger", "ferrum_hoe", "ferrum_mace", "ferrum_pickaxe", "ferrum_shovel", "ferrum_spear", "ferrum_sword", "gauge", "gorescythe", "grossbow", "hemorrhage_sword", "hollowman_wave", "marrow_wings", "mawshield", "moistdrinker", "needle", "plasma_axe", "plasma_dagger", "plasma_hoe", "plasma_mace", "plasma_pickaxe", "plasma_shovel", "plasma_spear", "plasma_sword", "pump", "rageblade", "range_attack_wave", "shorgan", "sideye", "sigil_of_disgust", "skin_transfer", "soaked_axe", "soaked_hoe", "soaked_pickaxe", "soaked_shovel", "soaked_sword", "spearplunder", "stagnant_arms", "teething_axe", "teething_hoe", "teething_pickaxe", "teething_shovel", "teething_sword", "the_cleave", "toothmace", "true_gorescythe", "tumor_crown", "valamon_axe", "valamon_gut_whip", "valamon_sickle", "wasted_axe", "wasted_hoe", "wasted_pickaxe", "wasted_shovel", "wasted_sword", "wave");
    }
}
