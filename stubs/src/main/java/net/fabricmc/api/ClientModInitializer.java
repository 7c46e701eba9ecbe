// Stand-in for net.fabricmc.api.ClientModInitializer (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.fabricmc.api;

public class ClientModInitializer {
}
