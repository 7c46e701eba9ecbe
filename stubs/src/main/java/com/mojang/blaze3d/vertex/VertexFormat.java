// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The ordered elements of one vertex and their byte offsets. */
public final class VertexFormat {

    /** Vertex elements and their size in bytes. */
    public enum Element {
        POSITION(12), // 3 floats
        COLOR(4),     // 4 unsigned bytes, RGBA
        UV0(8),       // 2 floats
        UV1(4),       // 2 shorts (overlay)
        UV2(4),       // 2 shorts (light)
        NORMAL(4);    // 3 signed bytes + padding

        final int bytes;

        Element(int bytes) {
            this.bytes = bytes;
        }
    }

    /** Width of the indices of an index buffer. */
    public enum IndexType {
        SHORT,
        INT
    }

    private final String name;
    private final List<Element> elements;
    private final int[] offsets = new int[Element.values().length];
    private final int vertexSize;

    public VertexFormat(String name, Element... elements) {
        this.name = name;
        this.elements = List.of(elements);
        java.util.Arrays.fill(offsets, -1);
        int off = 0;
        for (Element e : elements) {
            offsets[e.ordinal()] = off;
            off += e.bytes;
        }
        this.vertexSize = off;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** Byte offset of the element in a vertex, or -1 when the format lacks it. */
    int offset(Element e) {
        return offsets[e.ordinal()];
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + " " + elements + "]";
    }
}
