// Stand-in for com.mojang.blaze3d.systems.RenderSystem (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/** The render state the mod reads and sets: model-view stack, projection, output overrides, the device. */
public final class RenderSystem {
    private RenderSystem() {
    }

    /** When set, draws go to this colour view instead of their render type's target. */
    public static GpuTextureView outputColorTextureOverride;
    /** When set, draws go to this depth view instead of their render type's target. */
    public static GpuTextureView outputDepthTextureOverride;

    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static GpuBufferSlice projectionBuffer;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private static GpuDevice device;
    private static SamplerCache samplerCache;
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);

    public static synchronized GpuDevice getDevice() {
        if (device == null) {
            device = new GpuDevice();
        }
        return device;
    }

    public static synchronized SamplerCache getSamplerCache() {
        if (samplerCache == null) {
            samplerCache = new SamplerCache();
        }
        return samplerCache;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        return new Matrix4f(MODEL_VIEW);
    }

    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {
        projectionBuffer = buffer;
        projectionType = type;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() {
        return projectionBuffer;
    }

    public static ProjectionType getProjectionType() {
        return projectionType;
    }

    /** Binds the current projection to the pass (the only default uniform the stand-in keeps). */
    public static void bindDefaultUniforms(RenderPass pass) {
        if (projectionBuffer != null) {
            pass.setUniform("Projection", projectionBuffer);
        }
    }

    public static synchronized AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    /** A shared index buffer that grows to the largest index count asked of it. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private GpuBuffer buffer;
        private int capacity;

        AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public GpuBuffer getBuffer(int indexCount) {
            if (buffer == null || indexCount > capacity) {
                capacity = Math.max(indexCount, capacity * 2);
                ByteBuffer indices = ByteBuffer.allocate(capacity * 4).order(ByteOrder.nativeOrder());
                for (int i = 0; i < capacity; i++) {
                    indices.putInt(index(i));
                }
                indices.flip();
                buffer = getDevice().createBuffer(() -> "sequential indices " + topology, 0, indices);
            }
            return buffer;
        }

        // quads become two triangles (0 1 2, 2 3 0); other topologies index their vertices in order
        private int index(int i) {
            if (topology != PrimitiveTopology.QUADS) return i;
            int quad = i / 6;
            int[] corner = {0, 1, 2, 2, 3, 0};
            return quad * 4 + corner[i % 6];
        }

        public VertexFormat.IndexType type() {
            return VertexFormat.IndexType.INT;
        }
    }
}
