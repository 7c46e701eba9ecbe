package com.cytador.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.client.BEWLRCapture;
import com.cytador.client.CaptureCollector;
import com.cytador.client.CurrentItem;
import com.cytador.client.CurrentRenderEntity;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.duck.StackHolder;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tags {@link ItemStackRenderState} with the {@link ItemStack} that filled it,
 * then hands targeted items to {@link CaptureCollector} at {@code submit()} HEAD.
 *
 * <p>The stack tag is set by {@link ItemModelResolverMixin} through
 * {@link #cytador$setStack}.
 */
@Mixin(ItemStackRenderState.class)
public abstract class ItemRenderStateMixin implements StackHolder {

    /**
     * Vanilla's context for this state, paired with the stored stack when CurrentItem is set at
     * submit.
     */
    @Shadow ItemDisplayContext displayContext;

    /** The stack that filled this render state, set by {@link ItemModelResolverMixin}. */
    @Unique private ItemStack cytador$stack;

    /**
     * Each resolve overwrites the slot. Null is allowed, and submit treats it as no item.
     */
    @Override public void cytador$setStack(ItemStack stack) { this.cytador$stack = stack; }
    @Override public ItemStack cytador$getStack() { return this.cytador$stack; }

    /** The entity whose item filled this render state (null for none), set by {@link ItemModelResolverMixin}. */
    @Unique private Entity cytador$entity;

    @Override public void cytador$setEntity(Entity entity) { this.cytador$entity = entity; }

    @Inject(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V", at = @At("HEAD"))
    private void cytador$capture(PoseStack poseStack, SubmitNodeCollector bs,
                                   int light, int overlay, int outlineColor,
                                   CallbackInfo ci) {
        // L'entite et l'item de cet etat, lus pendant tout son submit (l'etat a pu etre rempli bien avant,
        // avec d'autres) ; un rejeu BEWLR imbrique ne les change pas.
        if (!BEWLRCapture.capturing) {
            // A null entity is stored too, clearing an entity left by an earlier submit. During a
            // BEWLR replay the outer submit's values stay.
            CurrentRenderEntity.set(this.cytador$entity);
            // A null stack leaves CurrentItem as the last resolve set it.
            if (this.cytador$stack != null) CurrentItem.set(this.cytador$stack, this.displayContext);
        }
        OutlineDebug.bump("1.anchor.submit");
        // A submit nested inside a capture has already set the current entity above, but is never
        // captured again, so captures do not recurse.
        if (CaptureCollector.capturing) { OutlineDebug.bump("1.anchor.reentrant"); return; }
        ItemStack stack = this.cytador$stack;
        // Null and empty stacks are never captured.
        if (stack == null || stack.isEmpty()) { OutlineDebug.bump("1.anchor.noStack"); return; }
        if (!OutlineTargets.shouldOutline(stack)) { OutlineDebug.bump("1.anchor.notTargeted"); return; }
        if (!OutlineTargets.porteurAutorise()) { OutlineDebug.bump("1.anchor.porteurRefuse"); return; }
        OutlineDebug.bump("1.anchor.decided");
        OutlineDebug.once("1.anchor.firstItem", () -> stack.getItem().toString());
        // The cast through Object hands the collector this render state as its vanilla type.
        ItemStackRenderState self = (ItemStackRenderState) (Object) this;
        CaptureCollector.captureItem(self, stack, poseStack, bs, light, overlay, outlineColor);
    }

    // Fin du submit : plus d'entite courante (sauf pendant le submit imbrique de la capture).
    @Inject(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V", at = @At("RETURN"))
    private void cytador$clearEntity(PoseStack poseStack, SubmitNodeCollector bs,
                                     int light, int overlay, int outlineColor, CallbackInfo ci) {
        // The entity is cleared only when no capture or BEWLR replay is running. A nested submit's
        // RETURN therefore leaves the entity for the rest of the outer submit.
        if (!CaptureCollector.capturing && !BEWLRCapture.capturing) CurrentRenderEntity.clear();
    }
}
