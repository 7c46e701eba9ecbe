// Stand-in for com.mojang.blaze3d.buffers.GpuBufferSlice (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.buffers;

/** A byte range of a GPU buffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
