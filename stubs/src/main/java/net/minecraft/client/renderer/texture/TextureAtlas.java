// Stand-in for net.minecraft.client.renderer.texture.TextureAtlas (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A texture that packs many sprites; the build names two atlases by id. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_ITEMS = Identifier.withDefaultNamespace("textures/atlas/items.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");
}
