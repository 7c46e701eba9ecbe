package com.cytador.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.cytador.client.PlayerMaskRenderer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Chaque entite vivante rendue passe par {@link PlayerMaskRenderer#onEntityRendered} : corps de mob
 * pour l'occludeur, ou masque du joueur local. Le dispatcher est le dernier endroit ou l'hote tient
 * ensemble l'entite, son renderer, la pose (deja placee) et la lumiere.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {

    /**
     * This fires just before the renderer's own submit. At that point the dispatcher has placed
     * the pose, and the entity, its renderer and the light are all at hand.
     */
    @Inject(method = "submit(Lnet/minecraft/world/entity/Entity;DDDFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;submit(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V"))
    private void cytador$corpsRendu(Entity entity, double x, double y, double z, float partialTick,
            PoseStack poseStack, SubmitNodeCollector collector, int packedLight, CallbackInfo ci) {
        // Non-living entities, and living ones whose renderer is not a LivingEntityRenderer, are
        // skipped. The cast through Object lets the mixin class call the dispatcher's own
        // getRenderer.
        if (entity instanceof LivingEntity rbVivante
                && ((EntityRenderDispatcher) (Object) this).getRenderer(entity) instanceof LivingEntityRenderer<?, ?, ?> rbRenderer) {
            PlayerMaskRenderer.onEntityRendered(rbRenderer, rbVivante, partialTick, poseStack, packedLight);
        }
    }
}
