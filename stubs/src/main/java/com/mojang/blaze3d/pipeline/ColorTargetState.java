// Stand-in for com.mojang.blaze3d.pipeline.ColorTargetState (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.pipeline;

public class ColorTargetState {
}
