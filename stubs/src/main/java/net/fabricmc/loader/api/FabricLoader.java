// Stand-in for net.fabricmc.loader.api.FabricLoader (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.fabricmc.loader.api;

public class FabricLoader {
}
