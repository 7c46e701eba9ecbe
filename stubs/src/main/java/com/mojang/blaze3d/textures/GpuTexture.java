// Stand-in for com.mojang.blaze3d.textures.GpuTexture (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

import java.util.function.Supplier;

/** An inert GPU texture: keeps its label, format and size, and the last clear it received. */
public class GpuTexture implements AutoCloseable {
    private final Supplier<String> label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    // last clear value (colour RGBA, or depth in [0])
    private float[] cleared;
    private boolean closed;

    public GpuTexture(Supplier<String> label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    /** Notes a clear to these values (colour RGBA, or one depth value). */
    public void noteClear(float... values) {
        this.cleared = values.clone();
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "GpuTexture[" + (label == null ? "" : label.get()) + ", " + format + " " + width + "x" + height
                + (closed ? ", closed" : "") + "]";
    }
}
