// Stand-in for net.minecraft.client.resources.model.BakedModel (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.resources.model;

public class BakedModel {
}
