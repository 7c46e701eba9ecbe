// Stand-in for Minecraft's ItemFeatureRenderer (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.feature;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;

/** Draws the submitted items; the stand-in draws nothing but still picks each foiled item's glint. */
public class ItemFeatureRenderer {
    public static final Identifier ENCHANTED_GLINT_ARMOR =
            Identifier.withDefaultNamespace("textures/misc/enchanted_glint_armor.png");

    public void render(SubmitNodeCollection collection) {
        for (Submit submit : collection.getItemSubmits()) {
            if (submit.foilType() == ItemStackRenderState.FoilType.NONE) continue;
            prepareFoilSubmit(submit);
            getFoilBuffer(submit);
        }
    }

    /** Sets up the glint pass of a foiled item; nothing to set up without a GPU. */
    private void prepareFoilSubmit(Submit submit) {
    }

    /** The render type the item's glint is drawn with (the stand-in hands no buffer out). */
    private RenderType getFoilBuffer(Submit submit) {
        return RenderTypes.glint();
    }

    /** One submitted item, with a copy of the pose it was submitted at. */
    public record Submit(Matrix4f pose, ItemDisplayContext displayContext, int light, int overlay,
                         int outlineColor, int[] tintLayers, List<BakedQuad> quads,
                         ItemStackRenderState.FoilType foilType) {
    }
}
