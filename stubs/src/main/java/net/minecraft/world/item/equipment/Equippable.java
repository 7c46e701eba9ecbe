// Stand-in for net.minecraft.world.item.equipment.Equippable (host class not served by any registry), for the
// astoutline build: only the members the build calls (none: only its presence on an item is tested).
package net.minecraft.world.item.equipment;

public final class Equippable {
}
