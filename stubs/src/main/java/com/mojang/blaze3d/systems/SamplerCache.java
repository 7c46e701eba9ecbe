// Stand-in for com.mojang.blaze3d.systems.SamplerCache (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.EnumMap;
import java.util.Map;

/** One shared sampler per (filter, repeat or clamp). */
public final class SamplerCache {
    private final Map<FilterMode, GpuSampler> repeat = new EnumMap<>(FilterMode.class);
    private final Map<FilterMode, GpuSampler> clamp = new EnumMap<>(FilterMode.class);

    public GpuSampler getRepeat(FilterMode filter) {
        return repeat.computeIfAbsent(filter, f -> new GpuSampler(f, true));
    }

    public GpuSampler getClampToEdge(FilterMode filter) {
        return clamp.computeIfAbsent(filter, f -> new GpuSampler(f, false));
    }
}
