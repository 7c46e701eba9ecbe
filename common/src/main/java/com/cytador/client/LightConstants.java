/*
 * Full-brightness packed lightmap value, 0xF0 (240) in both the low and high 16-bit halves.
 */
package com.cytador.client;

public final class LightConstants {
    private LightConstants() {}

    public static final int FULL_BRIGHT = 0x00F000F0;
}
