// Stand-in for com.mojang.blaze3d.resource.GraphicsResourceAllocator (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.resource;

/** Hands out per-frame GPU resources; the stand-in renderer asks it for none. */
public class GraphicsResourceAllocator {
}
