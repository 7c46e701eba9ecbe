// Stand-in for com.mojang.blaze3d.textures.GpuSampler (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.textures;

/** An inert sampler: its filter and whether it repeats or clamps to the edge. */
public final class GpuSampler {
    private final FilterMode filter;
    private final boolean repeat;

    public GpuSampler(FilterMode filter, boolean repeat) {
        this.filter = filter;
        this.repeat = repeat;
    }

    @Override
    public String toString() {
        return "GpuSampler[" + filter + (repeat ? ", repeat" : ", clamp to edge") + "]";
    }
}
