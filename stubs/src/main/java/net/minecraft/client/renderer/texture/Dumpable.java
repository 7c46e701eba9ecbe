// Stand-in for net.minecraft.client.renderer.texture.Dumpable (host class not served by any registry), for the
// astoutline build's stand-in host: a texture whose pixels the F3+S debug key writes to a file.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;

public interface Dumpable {

    /** Writes the texture registered as {@code id} into {@code dir}. */
    void dumpContents(Identifier id, Path dir) throws IOException;
}
