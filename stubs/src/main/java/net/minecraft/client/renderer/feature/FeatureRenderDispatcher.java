// Stand-in for Minecraft's FeatureRenderDispatcher (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeStorage;

/** Hands each draw order's submissions to the feature renderers, then empties the storage. */
public class FeatureRenderDispatcher {
    private final ItemFeatureRenderer itemFeatureRenderer = new ItemFeatureRenderer();

    public void renderAllFeatures(SubmitNodeStorage storage) {
        for (SubmitNodeCollection collection : storage.getSubmitsPerOrder()) {
            itemFeatureRenderer.render(collection);
        }
        storage.clear();
    }
}
