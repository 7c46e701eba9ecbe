package com.cytador.client.contour;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** Opacity of a texture as ModelQuads samples it: UVs re-based to the sprite. */
class TextureAlphaTest {

    @Test
    void anAnimatedTextureIsReadAsTheOneFrameTheSpriteShows() {
        new Minecraft(); // its resource manager serves the test's assets
        // 2x4 with a .mcmeta: two 2x2 frames, the first opaque, the second clear.
        TextureAlpha.Mask mask = TextureAlpha.of(Identifier.fromNamespaceAndPath("astoutline", "textures/test/two_frames.png"));

        assertTrue(mask.at(0.5f, 0.75f));
    }
}
