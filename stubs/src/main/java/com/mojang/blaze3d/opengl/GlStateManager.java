// Stand-in for com.mojang.blaze3d.opengl.GlStateManager (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.opengl;

/** The GL state the stand-in tracks; it never calls GL itself. */
public final class GlStateManager {
    private GlStateManager() {
    }

    private static int boundFramebuffer;

    /** Notes the binding; the stand-in renderer has no framebuffer of its own to bind. */
    public static void _glBindFramebuffer(int target, int framebuffer) {
        boundFramebuffer = framebuffer;
    }
}
