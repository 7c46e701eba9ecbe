// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.texture;

/** The overlay (hurt flash) coordinates. */
public class OverlayTexture {
    // packed overlay coordinates meaning "no overlay"; the stand-in has no overlay texture, 0 is the plainest
    public static final int NO_OVERLAY = 0;
}
