// Stand-in for net.minecraft.server.packs.resources.Resource (host class not served by any registry), for the
// astoutline build: only the members the build calls. One file of a pack, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {

    private final IoSupplier<InputStream> streamSupplier;

    public Resource(IoSupplier<InputStream> streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }
}
