// Stand-in for com.mojang.blaze3d.textures.GpuTextureView (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.textures;

/** A view of a whole GPU texture. */
public class GpuTextureView {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    @Override
    public String toString() {
        return "GpuTextureView[" + texture + "]";
    }
}
