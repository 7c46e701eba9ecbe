// Stand-in for com.mojang.blaze3d.GpuFormat (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d;

/** Texel formats of GPU textures. */
public enum GpuFormat {
    RGBA8_UNORM,
    // the depth attachment of render targets
    DEPTH32_FLOAT
}
