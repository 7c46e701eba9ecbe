// Stand-in for net.minecraft.client.renderer.rendertype.OutputTarget (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

/** Where a render type draws: a named supplier of the render target, asked at draw time. */
public class OutputTarget {
    public static final OutputTarget MAIN_TARGET = new OutputTarget("main_target",
            () -> Minecraft.getInstance().gameRenderer.mainRenderTarget());

    private final String name;
    private final Supplier<RenderTarget> target;

    public OutputTarget(String name, Supplier<RenderTarget> target) {
        this.name = name;
        this.target = target;
    }

    public RenderTarget getRenderTarget() {
        return target.get();
    }

    @Override
    public String toString() {
        return name;
    }
}
