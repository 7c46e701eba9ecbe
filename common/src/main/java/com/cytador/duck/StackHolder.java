package com.cytador.duck;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Duck interface mixed into {@code ItemStackRenderState}: the stack that filled the state, and the
 * entity that holds or shows it, carried from model resolution to submit time.
 */
public interface StackHolder {

    /** Stores the stack that filled this render state. */
    void cytador$setStack(ItemStack stack);

    /** The stack that filled this render state, or {@code null} if none was stored. */
    ItemStack cytador$getStack();

    /** Stores the entity whose item filled this render state ({@code null} for none), for submit time. */
    void cytador$setEntity(Entity entity);
}
