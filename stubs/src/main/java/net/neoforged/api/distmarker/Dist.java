// Stand-in for net.neoforged.api.distmarker.Dist (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.neoforged.api.distmarker;

public class Dist {
}
