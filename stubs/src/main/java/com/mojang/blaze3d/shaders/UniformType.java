// Stand-in for com.mojang.blaze3d.shaders.UniformType (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.shaders;

/** Kinds of uniform entries in a bind group. */
public enum UniformType {
    UNIFORM_BUFFER
}
