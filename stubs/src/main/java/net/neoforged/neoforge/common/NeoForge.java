// Stand-in for net.neoforged.neoforge.common.NeoForge (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.neoforged.neoforge.common;

public class NeoForge {
}
