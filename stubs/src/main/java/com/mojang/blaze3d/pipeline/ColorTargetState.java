// Stand-in for com.mojang.blaze3d.pipeline.ColorTargetState (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

import java.util.Optional;

/** Blend, format and write mask (bits R=1 G=2 B=4 A=8) of a pipeline's colour output. */
public record ColorTargetState(Optional<BlendFunction> blend, GpuFormat format, int writeMask) {
    /** No blending, RGBA8, every channel written. */
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);

    public ColorTargetState(BlendFunction blend) {
        this(Optional.of(blend), GpuFormat.RGBA8_UNORM, 15);
    }
}
