// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** A texture made from an image in memory; it owns the image and closes it with itself. */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }

    @Override
    public String toString() {
        return "DynamicTexture[" + (label == null ? "" : label.get()) + "]";
    }
}
