// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat.Element;

import java.nio.ByteBuffer;

/** Writes vertices in a vertex format into a ByteBufferBuilder; build() hands them over as a MeshData. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final int start;
    private int vertexStart = -1;
    private int vertexCount;
    private boolean built;

    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology topology, VertexFormat format) {
        this.bytes = bytes;
        this.topology = topology;
        this.format = format;
        this.start = bytes.reserve(0);
    }

    /** The mesh written so far, or null when no vertex was added. */
    public MeshData build() {
        if (built) throw new IllegalStateException("already built");
        built = true;
        if (vertexCount == 0) {
            return null;
        }
        int indexCount = topology == PrimitiveTopology.QUADS ? vertexCount / 4 * 6 : vertexCount;
        return new MeshData(bytes.copy(start),
                new MeshData.DrawState(format, vertexCount, indexCount, topology));
    }

    // offset in the buffer of this element of the current vertex, or -1
    private int at(Element e) {
        int off = format.offset(e);
        return vertexStart < 0 || off < 0 ? -1 : vertexStart + off;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (built) throw new IllegalStateException("already built");
        vertexStart = bytes.reserve(format.getVertexSize());
        vertexCount++;
        int i = at(Element.POSITION);
        if (i >= 0) {
            ByteBuffer b = bytes.buffer();
            b.putFloat(i, x).putFloat(i + 4, y).putFloat(i + 8, z);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        int i = at(Element.COLOR);
        if (i >= 0) {
            ByteBuffer buf = bytes.buffer();
            buf.put(i, (byte) r).put(i + 1, (byte) g).put(i + 2, (byte) b).put(i + 3, (byte) a);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int i = at(Element.UV0);
        if (i >= 0) {
            bytes.buffer().putFloat(i, u).putFloat(i + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return shorts(Element.UV1, u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return shorts(Element.UV2, u, v);
    }

    private VertexConsumer shorts(Element e, int u, int v) {
        int i = at(e);
        if (i >= 0) {
            bytes.buffer().putShort(i, (short) u).putShort(i + 2, (short) v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int i = at(Element.NORMAL);
        if (i >= 0) {
            bytes.buffer().put(i, normalByte(x)).put(i + 1, normalByte(y)).put(i + 2, normalByte(z));
        }
        return this;
    }

    private static byte normalByte(float f) {
        return (byte) Math.round(Math.max(-1.0F, Math.min(1.0F, f)) * 127.0F);
    }

    /** No format of the build carries a line width. */
    @Override
    public VertexConsumer setLineWidth(float width) {
        return this;
    }
}
