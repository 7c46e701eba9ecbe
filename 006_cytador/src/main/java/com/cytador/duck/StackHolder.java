package com.cytador.duck;

import net.minecraft.world.item.ItemStack;

/**
 * Duck interface mixed into {@code ItemStackRenderState}: the stack that filled the state,
 * carried from model resolution to submit time.
 */
public interface StackHolder {

    /** Stores the stack that filled this render state. */
    void cytador$setStack(ItemStack stack);

    /** The stack that filled this render state, or {@code null} if none was stored. */
    ItemStack cytador$getStack();
}
