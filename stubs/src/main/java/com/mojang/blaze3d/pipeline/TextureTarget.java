// Stand-in for com.mojang.blaze3d.pipeline.TextureTarget (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

/** A render target with its textures made at once. */
public class TextureTarget extends RenderTarget {

    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
        super(label, useDepth, format);
        resize(width, height);
    }
}
