// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** A texture made from an image in memory; it owns the image and closes it with itself. */
public class DynamicTexture extends AbstractTexture implements Dumpable {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    /** Writes its image as {@code <id, '/' and ':' as '_'>.png}. */
    @Override
    public void dumpContents(Identifier id, Path dir) throws IOException {
        if (pixels != null) pixels.writeToFile(dir.resolve(id.toString().replace(':', '_').replace('/', '_') + ".png"));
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
