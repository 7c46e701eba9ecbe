// Stand-in for com.mojang.blaze3d.pipeline.BlendFunction (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.BlendFactor;

/** Colour and alpha blend factors of a colour target. */
public record BlendFunction(BlendFactor sourceColor, BlendFactor destColor,
                            BlendFactor sourceAlpha, BlendFactor destAlpha) {
    // plain alpha-over
    public static final BlendFunction TRANSLUCENT = new BlendFunction(
            BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);
    // alpha-over of a colour already multiplied by its alpha
    public static final BlendFunction TRANSLUCENT_PREMULTIPLIED_ALPHA = new BlendFunction(
            BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);
    // sum
    public static final BlendFunction ADDITIVE = new BlendFunction(
            BlendFactor.ONE, BlendFactor.ONE, BlendFactor.ONE, BlendFactor.ONE);
}
