// Stand-in for net.minecraft.client.renderer.rendertype.RenderTypes (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/** The game's shared render types that the build asks for. */
public final class RenderTypes {
    private RenderTypes() {
    }

    private static RenderType itemCutout;

    /** Opaque item quads on the items atlas: the type item quads carry. */
    public static synchronized RenderType itemCutout() {
        if (itemCutout == null) {
            itemCutout = RenderType.create("item_cutout", RenderSetup.builder(RenderPipelines.ITEM_CUTOUT)
                    .withTexture("Sampler0", TextureAtlas.LOCATION_ITEMS)
                    .createRenderSetup());
        }
        return itemCutout;
    }

    private static final Map<Identifier, RenderType> ENTITY_CUTOUT = new HashMap<>();

    /** An opaque entity model on the given texture. */
    public static synchronized RenderType entityCutout(Identifier texture) {
        return ENTITY_CUTOUT.computeIfAbsent(texture, t -> RenderType.create("entity_cutout",
                RenderSetup.builder(RenderPipelines.ENTITY_CUTOUT).withTexture("Sampler0", t).createRenderSetup()));
    }

    private static RenderType glint;

    /** The item enchantment glint: item glint texture, item-scale transform. */
    public static synchronized RenderType glint() {
        if (glint == null) {
            glint = RenderType.create("glint", RenderSetup.builder(RenderPipelines.GLINT)
                    .withTexture("Sampler0", Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png"))
                    .setTextureTransform(TextureTransform.GLINT_TEXTURING)
                    .createRenderSetup());
        }
        return glint;
    }
}
