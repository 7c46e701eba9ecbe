// Stand-in for com.mojang.blaze3d.ProjectionType (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d;

/** Kind of the current projection matrix. */
public enum ProjectionType {
    PERSPECTIVE,
    ORTHOGRAPHIC
}
