/*
 * Gives the create_sa block_picker, flamethrower and portable_drill a ring-only outline. skipItems
 * is not overridden, so none of them lose the outline entirely.
 */
package com.cytador.client.compat;

import java.util.List;

public final class CreateStuffAdditionsContour implements ContourCompat.ModEntry {
	@Override public String namespace() { return "create_sa"; }
	@Override public boolean ringAll() { return false; }
	@Override public List<String> ringItems() { return List.of("block_picker", "flamethrower", "portable_drill"); }
}
