// Stand-in for net.minecraft.server.packs.resources.Resource (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
