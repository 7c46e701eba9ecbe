// Stand-in for com.mojang.blaze3d.platform.NativeImage (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** An image held in memory, one packed ARGB int per pixel (alpha in the top byte). */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /** A transparent black image; {@code zeroFill} is moot, Java arrays start zeroed. */
    public NativeImage(int width, int height, boolean zeroFill) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("bad image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        // Always zeroed here; Minecraft's NativeImage leaves the pixels undefined when zeroFill is
        // false.
        this.pixels = new int[width * height];
    }

    /** Decodes an image file (PNG and the other formats javax.imageio reads). */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage src = ImageIO.read(in);
        if (src == null) throw new IOException("not a readable image");
        NativeImage img = new NativeImage(src.getWidth(), src.getHeight(), false);
        src.getRGB(0, 0, img.width, img.height, img.pixels, 0, img.width);
        return img;
    }

    /** Encodes the image as a PNG file. */
    public void writeToFile(Path file) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, width, height, pixels(), 0, width);
        ImageIO.write(out, "png", file.toFile());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The ARGB pixel at (x, y); (0, 0) is the top left. */
    public int getPixel(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels()[index(x, y)] = argb;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        return y * width + x;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("image closed");
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
