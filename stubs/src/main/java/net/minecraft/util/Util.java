// Stand-in for net.minecraft.util.Util (host class not served by any registry), for the astoutline build:
// only the members the build calls.
package net.minecraft.util;

public final class Util {

    private Util() {}

    /** Milliseconds of a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
