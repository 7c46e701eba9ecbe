// Stand-in for com.mojang.blaze3d.platform.Window (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * The game window: like the game's, a real GLFW window with an OpenGL context made current on the
 * creating thread, so the mod's direct LWJGL calls run. It stays hidden (the stand-in draws nothing).
 */
public final class Window implements AutoCloseable {
    private final long handle;
    private final int width;
    private final int height;

    public Window(int width, int height, String title) {
        this.width = width;
        this.height = height;
        // X11 avoids a harmless Wayland warning; glfwInit does nothing when GLFW is already up
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start (no X display? run under xvfb-run)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        this.handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("GLFW could not create the window");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    /** Framebuffer width in pixels. */
    public int getWidth() {
        return width;
    }

    /** Framebuffer height in pixels. */
    public int getHeight() {
        return height;
    }

    // the largest whole scale that leaves the GUI at least 320x240
    private int guiScale() {
        int s = 1;
        while (width / (s + 1) >= 320 && height / (s + 1) >= 240) {
            s++;
        }
        return s;
    }

    public int getGuiScaledWidth() {
        return width / guiScale();
    }

    public int getGuiScaledHeight() {
        return height / guiScale();
    }

    /** Destroys the window and its context. */
    @Override
    public void close() {
        GL.setCapabilities(null);
        GLFW.glfwMakeContextCurrent(0L);
        GLFW.glfwDestroyWindow(handle);
    }
}
