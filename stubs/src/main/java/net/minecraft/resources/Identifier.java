// Stand-in for net.minecraft.resources.Identifier (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.resources;

public class Identifier {
}
