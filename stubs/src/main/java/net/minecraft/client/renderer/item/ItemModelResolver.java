// Stand-in for Minecraft's ItemModelResolver (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.TridentSpecialRenderer;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Fills an {@link ItemStackRenderState} for a stack. The stand-in knows two models: the trident's special one, and
 * for every other item the flat "generated" item: a one-pixel-thick plate of the unit square, front and back, with
 * the foil of the stack, textured by the item's sprite on the items atlas. The plate of an item is built once and kept.
 */
public class ItemModelResolver {
    private static final TridentSpecialRenderer TRIDENT = new TridentSpecialRenderer();
    // the items atlas: 16x16 sprites side by side on a 256x256 sheet, one per item, in the order asked
    private static final int SPRITE = 16, ATLAS = 256;
    private final Map<Item, List<BakedQuad>> plates = new HashMap<>();
    private int sprites;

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
        if (stack.getItem() == Items.TRIDENT) {
            layer.setupSpecialModel(TRIDENT, TRIDENT.extractArgument(stack));
        } else {
            layer.prepareQuadList().addAll(plates.computeIfAbsent(stack.getItem(), this::plate));
        }
        layer.setFoilType(stack.hasFoil() ? ItemStackRenderState.FoilType.STANDARD
                : ItemStackRenderState.FoilType.NONE);
    }

    /** Front face (+Z) and back face (-Z) of the plate, drawn as opaque item quads with the item's sprite. */
    private List<BakedQuad> plate(Item item) {
        TextureAtlasSprite sprite = sprite(item);
        BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(sprite, RenderTypes.itemCutout());
        float front = 8.5F / 16.0F, back = 7.5F / 16.0F;
        return List.of(
                quad(material, 0, 0, front, 1, 0, front, 1, 1, front, 0, 1, front),
                quad(material, 1, 0, back, 0, 0, back, 0, 1, back, 1, 1, back));
    }

    /**
     * The item's sprite {@code <namespace>:item/<path>}, placed on the next free slot of the atlas. The stand-in has
     * no texture files: its pixels are a placeholder, an opaque grey square on a transparent ground.
     */
    private TextureAtlasSprite sprite(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        Identifier name = id == null ? Identifier.withDefaultNamespace("item/missing")
                : Identifier.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath());
        NativeImage image = new NativeImage(SPRITE, SPRITE, true);
        for (int y = 3; y < 13; y++) {
            for (int x = 3; x < 13; x++) image.setPixel(x, y, 0xFF8C8C8C);
        }
        int slot = sprites++ % ((ATLAS / SPRITE) * (ATLAS / SPRITE));
        return new TextureAtlasSprite(TextureAtlas.LOCATION_ITEMS, new SpriteContents(name, image), ATLAS, ATLAS,
                slot % (ATLAS / SPRITE) * SPRITE, slot / (ATLAS / SPRITE) * SPRITE);
    }

    private static BakedQuad quad(BakedQuad.MaterialInfo material, float... xyz) {
        Vector3fc[] positions = new Vector3fc[4];
        long[] uvs = new long[4];
        for (int i = 0; i < 4; i++) {
            float x = xyz[i * 3], y = xyz[i * 3 + 1];
            positions[i] = new Vector3f(x, y, xyz[i * 3 + 2]);
            // the sprite's rectangle on the atlas; v grows downward on the texture
            TextureAtlasSprite sp = material.sprite();
            uvs[i] = UVPair.pack(sp.getU0() + x * (sp.getU1() - sp.getU0()),
                    sp.getV0() + (1.0F - y) * (sp.getV1() - sp.getV0()));
        }
        return new BakedQuad(positions, uvs, material);
    }
}
