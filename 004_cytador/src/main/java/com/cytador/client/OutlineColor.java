package com.cytador.client;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

/**
 * Point d'entrée unique pour la couleur d'un item dans les 2 branches de rendu.
 *
 * <ul>
 *   <li>{@link #forItem(ItemStack, BakedModel)} : branche JSON / vanilla (modèle baké).</li>
 *   <li>{@link #forBewlr(ItemStack)} : branche BEWLR, où il n'y a pas de modèle baké :
 *       la couleur est résolue à partir de l'item du stack.</li>
 * </ul>
 *
 * Selon le mode : pixel-extract (CHAMELEON) / dictionnaire de rareté (RARITY) /
 * couleur manuelle (MANUAL et tout autre mode).
 */
public final class OutlineColor {

    private OutlineColor() {}

    /** Couleur RGB 0-1 pour la branche modèle baké, selon {@code OutlineConfig.colorMode}. */
    public static float[] forItem(ItemStack stack, BakedModel model) {
        // colorMode is read on every call, so a mode change takes effect on the next item drawn.
        // CHAMELEON returns forModel's result without the manual fallback used in forBewlr.
        return switch (OutlineConfig.colorMode) {
            case CHAMELEON -> ChameleonColor.forModel(model);
            case RARITY -> TierResolver.colorFor(stack);
            default -> manual();
        };
    }

    /**
     * Couleur pour la branche BEWLR, à partir du stack (on ne lit que son item).
     * Le mode pixel-extract utilise {@link ChameleonColor#forBewlrItem}, avec repli
     * sur la couleur manuelle.
     */
    public static float[] forBewlr(ItemStack stack) {
        return switch (OutlineConfig.colorMode) {
            case CHAMELEON -> {
                float[] cham = ChameleonColor.forBewlrItem(stack.getItem());
                // A null pixel-extract result falls back to the manual colour, so this branch
                // never returns null from CHAMELEON.
                yield cham != null ? cham : manual();
            }
            case RARITY -> TierResolver.colorFor(stack);
            default -> manual();
        };
    }

    /**
     * A new array is built on each call, so a caller can modify it without changing OutlineConfig.
     */
    private static float[] manual() {
        return new float[] { OutlineConfig.colorR, OutlineConfig.colorG, OutlineConfig.colorB };
    }
}
