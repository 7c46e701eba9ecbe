// Stand-in for net.minecraft.client.model.geom.builders.UVPair (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.model.geom.builders;

public class UVPair {
}
