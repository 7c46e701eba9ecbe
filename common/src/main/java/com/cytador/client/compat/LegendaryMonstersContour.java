/*
 * Declares the ContourCompat.ModEntry for namespace "legendary_monsters": ringAll() always answers
 * false, and ringItems() returns a fixed list of item paths.
 */
package com.cytador.client.compat;

import java.util.List;

public final class LegendaryMonstersContour implements ContourCompat.ModEntry {
    @Override
    public String namespace() {
        return "legendary_monsters";
    }

    @Override
    public boolean ringAll() {
        return false;
    }

    @Override
    public List<String> ringItems() {
        return List.of("anchor_handle", "atom_splitter", "axe_of_lightning", "buckler_of_annihilation", "chorus_blade", "chorus_cannon", "dinosaur_bone_club", "dinosaur_bone_shield", "enderitium_axe", "enderitium_hoe", "enderitium_pickaxe", "enderitium_shovel", "enderitium_sword", "fiery_jaw", "frostbitten_shield", "golden_halbert", "knights_sword", "monstrous_anchor", "mossy_hammer", "resurrected_javelin", "sand_cannon", "shattered_greatsword", "shulker_shield", "somber_key", "soul_great_sword", "spiky_shield", "the_great_frost", "the_tesseract", "void_sword", "wand_of_clouds", "withered_scythe");
    }
}
