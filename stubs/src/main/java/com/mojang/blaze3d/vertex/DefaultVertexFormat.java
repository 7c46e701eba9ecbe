// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.vertex.VertexFormat.Element;

/** The vertex formats the build names. */
public final class DefaultVertexFormat {
    private DefaultVertexFormat() {
    }

    public static final VertexFormat POSITION_COLOR =
            new VertexFormat("position_color", Element.POSITION, Element.COLOR);
    public static final VertexFormat ENTITY = new VertexFormat("entity",
            Element.POSITION, Element.COLOR, Element.UV0, Element.UV1, Element.UV2, Element.NORMAL);
    // particle quads (RenderPipelines.PARTICLE_SNIPPET): position, uv, colour, light
    public static final VertexFormat PARTICLE = new VertexFormat("particle",
            Element.POSITION, Element.UV0, Element.COLOR, Element.UV2);
}
