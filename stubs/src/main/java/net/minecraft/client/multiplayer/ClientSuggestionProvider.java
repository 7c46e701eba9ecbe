// Stand-in for net.minecraft.client.multiplayer.ClientSuggestionProvider (host class not served by any registry),
// for the astoutline build: only the members the build calls (none: it types the client's command tree).
package net.minecraft.client.multiplayer;

public class ClientSuggestionProvider {
}
