// Stand-in for net.minecraft.core.registries.Registries (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.core.registries;

public class Registries {
}
