// Stand-in for net.minecraft.world.entity.LivingEntity (host class not served by any registry), for the astoutline
// build: only the members the build calls. A living entity holds an item in each hand and turns its body.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {

    /** Body yaw this tick and the tick before, in degrees. */
    public float yBodyRot;
    public float yBodyRotO;

    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    public ItemStack getMainHandItem() { return mainHand; }

    public ItemStack getOffhandItem() { return offHand; }

    public abstract HumanoidArm getMainArm();
}
