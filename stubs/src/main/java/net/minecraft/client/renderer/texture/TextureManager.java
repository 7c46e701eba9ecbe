// Stand-in for net.minecraft.client.renderer.texture.TextureManager (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Maps texture ids to textures; a texture replaced or released is closed. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** Registers a resource texture; loading its pixels is left out, nothing samples them here. */
    public void registerAndLoad(Identifier id, SimpleTexture texture) {
        register(id, texture);
    }

    /** Writes every dumpable texture into {@code dir} (the F3+S debug key). */
    public void dumpAllSheets(Path dir) {
        try {
            Files.createDirectories(dir);
            for (Map.Entry<Identifier, AbstractTexture> e : textures.entrySet()) {
                if (e.getValue() instanceof Dumpable d) d.dumpContents(e.getKey(), dir);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }
}
