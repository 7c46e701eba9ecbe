// Stand-in for net.neoforged.fml.ModList (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.neoforged.fml;

public class ModList {
}
