// Stand-in for com.mojang.blaze3d.platform.CompareOp (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.platform;

/** Depth comparison functions. */
public enum CompareOp {
    ALWAYS_PASS,
    GREATER_THAN_OR_EQUAL
}
