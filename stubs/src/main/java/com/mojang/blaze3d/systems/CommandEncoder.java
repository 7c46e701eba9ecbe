// Stand-in for com.mojang.blaze3d.systems.CommandEncoder (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4f;

/** Inert command encoder: passes and clears are recorded on the objects, nothing is drawn. */
public class CommandEncoder {

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4f> clearColor) {
        return new RenderPass(label, color, clearColor, null, OptionalDouble.empty());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4f> clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass(label, color, clearColor, depth, clearDepth);
    }

    public void clearColorTexture(GpuTexture texture, Vector4f color) {
        texture.noteClear(color.x, color.y, color.z, color.w);
    }

    public void clearColorAndDepthTextures(GpuTexture color, Vector4f clearColor, GpuTexture depth, double clearDepth) {
        clearColorTexture(color, clearColor);
        depth.noteClear((float) clearDepth);
    }

    /** Copies a texture into a buffer; the inert copy is done at once, so the callback runs now. */
    public void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer, long offset, Runnable done, int mipLevel) {
        // No texel reaches the buffer; the real encoder copies the texture's pixels before done
        // runs.
        if (done != null) {
            done.run();
        }
    }

    /** Maps a buffer for reading: the view shows the bytes the buffer keeps. */
    public GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) {
        return buffer.new MappedView();
    }

    public TransientMemory transientMemory() {
        return TransientMemory.INSTANCE;
    }

    /** Per-frame upload memory: each upload becomes its own small buffer. */
    public static final class TransientMemory {
        static final TransientMemory INSTANCE = new TransientMemory();

        /** Copies the remaining bytes of {@code data}; {@code alignment} and {@code minSize} shape nothing here. */
        public GpuBufferSlice uploadStaging(ByteBuffer data, long alignment, int minSize) {
            int length = data.remaining();
            GpuBuffer buffer = new GpuBuffer(() -> "transient upload", 0, data);
            return new GpuBufferSlice(buffer, 0L, length);
        }
    }
}
