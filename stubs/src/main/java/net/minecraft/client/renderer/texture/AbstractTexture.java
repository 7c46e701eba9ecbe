// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;

/** A texture the TextureManager holds; the stand-in keeps its sampler and uploads nothing. */
public abstract class AbstractTexture implements AutoCloseable {
    // set through the mod's TextureSamplerAccessor
    protected GpuSampler sampler;

    @Override
    public void close() {
    }
}
