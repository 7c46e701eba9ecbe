/*
 * Lists eleven block_factorys_bosses items whose outline keeps only the outer ring. ContourCompat
 * joins each id to the namespace, for example block_factorys_bosses:dagger.
 */
package com.cytador.client.compat;

import java.util.List;

public final class BlockFactorysBossesContour implements ContourCompat.ModEntry {
	@Override public String namespace() { return "block_factorys_bosses"; }
	/**
	 * Returning false keeps this namespace out of ALL_NAMESPACES, so only the listed ids match.
	 */
	@Override public boolean ringAll() { return false; }
	@Override public List<String> ringItems() { return List.of("dagger", "dragon_guard_shield", "ice_gauntlet", "knight_sword", "kraken_trident", "large_sword", "pirate_saber", "sandworm_gauntlet", "underworld_arena_key", "undying_tentacle", "warrior_sword"); }
}
