// Stand-in for net.neoforged.neoforge.client.settings.KeyConflictContext (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.neoforged.neoforge.client.settings;

public class KeyConflictContext {
}
