// Stand-in for Minecraft's ModelFeatureRenderer (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.feature;

/** Draws submitted models; the stand-in draws nothing. */
public class ModelFeatureRenderer {

    /** The block-breaking overlay laid over a model; the build only passes it through. */
    public static final class CrumblingOverlay {
    }
}
