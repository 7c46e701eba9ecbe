// Stand-in for net.neoforged.fml.loading.FMLPaths (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.neoforged.fml.loading;

public class FMLPaths {
}
