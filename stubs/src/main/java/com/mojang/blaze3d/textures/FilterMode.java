// Stand-in for com.mojang.blaze3d.textures.FilterMode (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.textures;

/** Texture sampling filter. */
public enum FilterMode {
    NEAREST,
    LINEAR
}
