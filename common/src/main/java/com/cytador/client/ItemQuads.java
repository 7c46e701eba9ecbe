package com.cytador.client;

import com.cytador.mixin.ItemRenderStateAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Récupère le vrai maillage (quads) d'un ItemStack, par le même chemin que le
 * rendu vanilla: le modèle résolu pour le contexte donné, sans le rejouer.
 */
public final class ItemQuads {
    private ItemQuads() {}

    /**
     * Quads du modèle de l'item pour le contexte donné, ou liste vide en cas
     * d'échec.
     */
    public static List<BakedQuad> quadsOf(ItemStack stack, ItemDisplayContext context) {
        try {
            Minecraft mc = Minecraft.getInstance();
            ItemStackRenderState state = new ItemStackRenderState();
            // Resolved with no entity and seed 0, so the model does not depend on who holds the
            // item. mc.level may be null here.
            mc.getItemModelResolver().updateForTopItem(state, stack, context, mc.level, null, 0);

            List<BakedQuad> out = new ArrayList<>();
            ItemRenderStateAccessor acc = (ItemRenderStateAccessor) (Object) state;
            ItemStackRenderState.LayerRenderState[] layers = acc.astoutline$layers();
            int active = acc.astoutline$activeLayerCount();
            // Only the first `active` layers belong to this update. The layers.length bound guards
            // against a count larger than the array.
            for (int i = 0; layers != null && i < active && i < layers.length; i++) {
                List<BakedQuad> q = layers[i].prepareQuadList();
                if (q != null) {
                    out.addAll(q);
                }
            }
            return out;
        } catch (Throwable t) {
            return List.of();
        }
    }
}
