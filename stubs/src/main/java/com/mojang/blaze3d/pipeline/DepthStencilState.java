// Stand-in for com.mojang.blaze3d.pipeline.DepthStencilState (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

/** Depth test and depth write of a pipeline. */
public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
