// Stand-in for Minecraft's BakedModel (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemTransforms;

/** A baked model; the build only reads its display transforms. */
public interface BakedModel {
    ItemTransforms getTransforms();
}
