// Stand-in for Fabric Loader's ModContainer (not served by any registry), for the astoutline build: one loaded mod.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
