// Stand-in for Minecraft's UVPair (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.model.geom.builders;

/** A (u, v) pair; packed into a long as two float bit patterns, u in the high half. */
public record UVPair(float u, float v) {

    public static long pack(float u, float v) {
        return ((long) Float.floatToIntBits(u) << 32) | (Float.floatToIntBits(v) & 0xFFFFFFFFL);
    }

    public static float unpackU(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    public static float unpackV(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}
