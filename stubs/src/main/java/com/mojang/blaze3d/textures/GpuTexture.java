// Stand-in for com.mojang.blaze3d.textures.GpuTexture (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.textures;

public class GpuTexture {
}
