// Stand-in for Minecraft's ItemModelResolver (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Fills an {@link ItemStackRenderState} for a stack. The stand-in knows one model, the flat
 * "generated" item: a one-pixel-thick plate of the unit square, front and back, with the foil of the
 * stack. The plate of an item is built once and kept.
 */
public class ItemModelResolver {
    private final Map<Item, List<BakedQuad>> plates = new HashMap<>();

    public void updateForLiving(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext,
                                LivingEntity entity) {
        update(output, stack, displayContext);
    }

    public void updateForNonLiving(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext,
                                   Entity entity) {
        update(output, stack, displayContext);
    }

    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext,
                                 Level level, ItemOwner owner, int seed) {
        update(output, stack, displayContext);
    }

    private void update(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext) {
        output.clear();
        if (stack.isEmpty()) return;
        output.displayContext = displayContext;
        ItemStackRenderState.LayerRenderState layer = output.newLayer();
        layer.prepareQuadList().addAll(plates.computeIfAbsent(stack.getItem(), ItemModelResolver::plate));
        layer.setFoilType(stack.hasFoil() ? ItemStackRenderState.FoilType.STANDARD
                : ItemStackRenderState.FoilType.NONE);
    }

    /**
     * Front face (+Z) and back face (-Z) of the plate, drawn as opaque item quads. The stand-in has no
     * item atlas, so the quads carry no sprite and their UVs span the whole unit square.
     */
    private static List<BakedQuad> plate(Item item) {
        BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(null, RenderTypes.itemCutout());
        float front = 8.5F / 16.0F, back = 7.5F / 16.0F;
        return List.of(
                quad(material, 0, 0, front, 1, 0, front, 1, 1, front, 0, 1, front),
                quad(material, 1, 0, back, 0, 0, back, 0, 1, back, 1, 1, back));
    }

    private static BakedQuad quad(BakedQuad.MaterialInfo material, float... xyz) {
        Vector3fc[] positions = new Vector3fc[4];
        long[] uvs = new long[4];
        for (int i = 0; i < 4; i++) {
            float x = xyz[i * 3], y = xyz[i * 3 + 1];
            positions[i] = new Vector3f(x, y, xyz[i * 3 + 2]);
            uvs[i] = UVPair.pack(x, 1.0F - y);   // v grows downward on the texture
        }
        return new BakedQuad(positions, uvs, material);
    }
}
