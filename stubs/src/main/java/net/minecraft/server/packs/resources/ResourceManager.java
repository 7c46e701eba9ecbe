// Stand-in for net.minecraft.server.packs.resources.ResourceManager (host class not served by any registry), for
// the astoutline build: only the members the build calls. Finds a resource by id.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {

    Optional<Resource> getResource(Identifier id);
}
