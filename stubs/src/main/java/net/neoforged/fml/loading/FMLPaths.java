// Stand-in for FML's FMLPaths (not served by any registry), for the astoutline build: the folders FML hands out;
// the stand-in loader sets each with set(Path) before the mod asks.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path;

    public Path get() {
        if (path == null) throw new IllegalStateException(name() + " has not been set by the loader");
        return path;
    }

    public void set(Path value) { path = value; }
}
