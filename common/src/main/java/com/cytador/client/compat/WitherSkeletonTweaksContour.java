/*
 * Supplies the wstweaks entry for ContourCompat, with ringAll off and a single bare item path,
 * immolation_blade.
 */
package com.cytador.client.compat;

import java.util.List;

public final class WitherSkeletonTweaksContour implements ContourCompat.ModEntry {
    @Override public String namespace() { return "wstweaks"; }
    @Override public boolean ringAll() { return false; }
    @Override public List<String> ringItems() { return List.of("immolation_blade"); }
}
