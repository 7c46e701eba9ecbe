// Stand-in for net.minecraft.client.renderer.Lightmap (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer;

/** The light texture; the stand-in renderer lights nothing, the build only passes it along. */
public class Lightmap {
}
