// Stand-in for com.mojang.blaze3d.vertex.MeshData (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

import java.nio.ByteBuffer;

/** The vertices a BufferBuilder built, with how to draw them. */
public class MeshData implements AutoCloseable {
    private final ByteBuffer vertices;
    private final DrawState drawState;

    MeshData(ByteBuffer vertices, DrawState drawState) {
        this.vertices = vertices;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertices;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
    }

    /** Vertex and index counts, topology and format of a mesh. */
    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology primitiveTopology) {
    }
}
