// Stand-in for net.minecraft.client.particle.SpriteSet (host class not served by any registry), for the astoutline
// build: only the members the build calls. The sprites of one particle type.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {

    /** One of the sprites, at random (null when the set has none). */
    TextureAtlasSprite get(RandomSource random);
}
