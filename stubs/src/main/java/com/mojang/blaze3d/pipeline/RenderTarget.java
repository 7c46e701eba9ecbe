// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** An off-screen target: a colour texture and, when {@code useDepth}, a depth texture, both inert. */
public abstract class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;
    private final String label;
    private final GpuFormat format;
    private GpuTexture colorTexture;
    private GpuTextureView colorTextureView;
    private GpuTexture depthTexture;
    private GpuTextureView depthTextureView;

    protected RenderTarget(String label, boolean useDepth, GpuFormat format) {
        this.label = label;
        this.useDepth = useDepth;
        this.format = format;
    }

    /** Drops the textures and makes new ones of the new size. */
    public void resize(int width, int height) {
        if (colorTexture != null) colorTexture.close();
        if (depthTexture != null) depthTexture.close();
        this.width = width;
        this.height = height;
        GpuDevice device = RenderSystem.getDevice();
        colorTexture = device.createTexture(() -> label + " / colour", format, width, height);
        colorTextureView = device.createTextureView(colorTexture);
        if (useDepth) {
            depthTexture = device.createTexture(() -> label + " / depth", GpuFormat.DEPTH32_FLOAT, width, height);
            depthTextureView = device.createTextureView(depthTexture);
        }
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + label + ", " + width + "x" + height + (useDepth ? ", depth" : "") + "]";
    }
}
