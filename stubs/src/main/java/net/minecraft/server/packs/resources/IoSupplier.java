// Stand-in for net.minecraft.server.packs.resources.IoSupplier (host class not served by any registry), for the
// astoutline build: only the members the build calls. Opens something that may fail with an IOException.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {

    T get() throws IOException;
}
