// Stand-in for com.mojang.blaze3d.PrimitiveTopology (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d;

/** How vertices are assembled into primitives. */
public enum PrimitiveTopology {
    TRIANGLES,
    TRIANGLE_STRIP,
    TRIANGLE_FAN,
    QUADS
}
