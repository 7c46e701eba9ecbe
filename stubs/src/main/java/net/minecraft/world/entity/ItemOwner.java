// Stand-in for net.minecraft.world.entity.ItemOwner (host class not served by any registry), for the astoutline
// build: only the members the build calls (none: only passed through, often as null).
package net.minecraft.world.entity;

public interface ItemOwner {
}
