// Stand-in for net.minecraft.world.level.saveddata.maps.MapId (host class not served by any registry), for the
// astoutline build: only the members the build calls. The id of a filled map.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
