// Stand-in for net.minecraft.client.renderer.rendertype.OutputTarget (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.rendertype;

public class OutputTarget {
}
