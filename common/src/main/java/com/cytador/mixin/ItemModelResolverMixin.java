package com.cytador.mixin;

import com.cytador.client.CurrentItem;
import com.cytador.duck.StackHolder;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After each of the three {@link ItemModelResolver} update entry points, stores
 * the {@link ItemStack} and its entity in the {@link ItemStackRenderState} duck slot and records
 * the stack with its {@link ItemDisplayContext} in {@link CurrentItem}.
 */
@Mixin({ItemModelResolver.class})
public abstract class ItemModelResolverMixin {
    // TAIL runs after the resolver has filled the state. Each entry point overwrites both slots,
    // the entity with null when there is none, so a reused state never keeps a previous fill's
    // stack or entity.
    @Inject(method = {"updateForLiving"}, at = {@At("TAIL")})
    private void cytador$living(ItemStackRenderState outputRenderState, ItemStack itemStack,
            ItemDisplayContext displayContext, LivingEntity entity, CallbackInfo ci) {
        cytador$attach(outputRenderState, itemStack, displayContext, entity);
    }

    @Inject(method = {"updateForNonLiving"}, at = {@At("TAIL")})
    private void cytador$nonLiving(ItemStackRenderState outputRenderState, ItemStack itemStack,
            ItemDisplayContext displayContext, Entity owner, CallbackInfo ci) {
        cytador$attach(outputRenderState, itemStack, displayContext, owner);
    }

    @Inject(method = {"updateForTopItem"}, at = {@At("TAIL")})
    private void cytador$topItem(ItemStackRenderState outputRenderState, ItemStack itemStack,
            ItemDisplayContext displayContext, Level level, ItemOwner owner, int seed, CallbackInfo ci) {
        // An owner that is not an Entity is stored as a null entity.
        cytador$attach(outputRenderState, itemStack, displayContext, owner instanceof Entity e ? e : null);
    }

    /** Stamps the state duck slot (stack and entity) and sets {@link CurrentItem}: shared capture point for the three resolver entry points. */
    private static void cytador$attach(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            Entity entity) {
        ((StackHolder) state).cytador$setStack(stack);
        ((StackHolder) state).cytador$setEntity(entity);
        // CurrentItem holds whichever stack was resolved last. The state's own submit sets it
        // again from the slot, since many states may resolve before any of them submits.
        CurrentItem.set(stack, context);
    }
}
