// Stand-in for net.neoforged.neoforge.registries.DeferredRegister (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.neoforged.neoforge.registries;

public class DeferredRegister {
}
