/*
 * Supplies the silentgear entry for ContourCompat, with ringAll off and ringItems naming each tool
 * kind.
 */
package com.cytador.client.compat;

import java.util.List;

public final class SilentGearContour implements ContourCompat.ModEntry {
    @Override public String namespace() { return "silentgear"; }
    @Override public boolean ringAll() { return false; }
    /**
     * List.of returns an immutable list of 25 bare item paths in alphabetical order.
     */
    @Override public List<String> ringItems() { return List.of("axe","bow","crossbow","dagger","excavator","fishing_rod","hammer","hoe","katana","knife","mace","machete","mattock","paxel","pickaxe","prospector_hammer","saw","shears","shield","shovel","sickle","slingshot","spear","sword","trident"); }
}
