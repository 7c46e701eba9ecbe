// Stand-in for net.minecraft.world.entity.decoration.ItemFrame (host class not served by any registry), for the
// astoutline build: only the members the build calls. A frame on a wall, facing a direction, showing an item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {

    private final Direction direction;
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(Level level, double x, double y, double z, Direction direction) {
        super(EntityType.ITEM_FRAME, level);
        setPos(x, y, z);
        this.direction = direction;
    }

    public Direction getDirection() { return direction; }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item) { this.item = item; }
}
