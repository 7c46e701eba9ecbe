// Stand-in for net.minecraft.util.ARGB (host class not served by any registry), for the astoutline build:
// only the members the build calls. The channels of a packed 0xAARRGGBB colour.
package net.minecraft.util;

public final class ARGB {

    private ARGB() {}

    public static int alpha(int argb) { return argb >>> 24; }

    public static int red(int argb) { return argb >> 16 & 0xFF; }

    public static int green(int argb) { return argb >> 8 & 0xFF; }

    public static int blue(int argb) { return argb & 0xFF; }

    /** Packs four 0-255 channels (each masked to 8 bits). */
    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }
}
