// Stand-in for com.mojang.blaze3d.platform.BlendFactor (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.platform;

/** Blend factors. ONE_MINUS_SRC_ALPHA is used by the BlendFunction constants. */
public enum BlendFactor {
    ONE,
    SRC_ALPHA,
    ONE_MINUS_SRC_ALPHA
}
