// Stand-in for net.minecraft.client.renderer.texture.SpriteContents (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;

/** The pixels of one sprite and its name, before it is placed on an atlas. */
public class SpriteContents {
    private final Identifier name;
    private final int width;
    private final int height;
    // read by the mod's SpriteContentsAccessor
    private final NativeImage originalImage;

    public SpriteContents(Identifier name, NativeImage originalImage) {
        this.name = name;
        this.originalImage = originalImage;
        this.width = originalImage.getWidth();
        this.height = originalImage.getHeight();
    }

    public Identifier name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    public String toString() {
        return "SpriteContents[" + name + ", " + width + "x" + height + "]";
    }
}
