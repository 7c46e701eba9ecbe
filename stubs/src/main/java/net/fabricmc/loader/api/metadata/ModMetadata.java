// Stand-in for Fabric Loader's ModMetadata (not served by any registry), for the astoutline build: a mod's id, name
// and version, from its fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();

    static ModMetadata of(String id, String name, String version) {
        Version v = Version.of(version);
        return new ModMetadata() {
            @Override public String getId() { return id; }
            @Override public String getName() { return name; }
            @Override public Version getVersion() { return v; }
        };
    }
}
