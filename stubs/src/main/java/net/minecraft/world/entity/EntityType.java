// Stand-in for net.minecraft.world.entity.EntityType (host class not served by any registry), for the astoutline
// build: only the members the build calls. A kind of entity: its id and the height of its bounding box.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {

    // The standard heights of these kinds, in blocks.
    public static final EntityType<Player> PLAYER = new EntityType<>("player", 1.8F);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", 0.25F);
    public static final EntityType<ItemFrame> ITEM_FRAME = new EntityType<>("item_frame", 0.5F);

    private final Identifier id;
    private final float height;

    public EntityType(String name, float height) {
        this.id = Identifier.withDefaultNamespace(name);
        this.height = height;
    }

    public float getHeight() { return height; }

    @Override
    public String toString() { return id.toString(); }
}
