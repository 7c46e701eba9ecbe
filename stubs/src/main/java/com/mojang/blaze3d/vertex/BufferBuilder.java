// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
