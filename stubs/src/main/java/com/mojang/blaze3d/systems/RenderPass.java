// Stand-in for com.mojang.blaze3d.systems.RenderPass (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.systems;

public class RenderPass {
}
