// Stand-in for NeoForge's KeyConflictContext (not served by any registry), for the astoutline build: where a key
// mapping is active; IN_GAME is while no screen is open.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext {
    IN_GAME
}
