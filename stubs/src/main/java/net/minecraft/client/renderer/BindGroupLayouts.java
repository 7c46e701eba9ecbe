// Stand-in for net.minecraft.client.renderer.BindGroupLayouts (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.shaders.UniformType;

/** The bind groups every world pipeline shares. */
public final class BindGroupLayouts {
    private BindGroupLayouts() {
    }

    /** Per-draw model-view and colour modulator. */
    public static final BindGroupLayout DYNAMIC_TRANSFORMS =
            BindGroupLayout.builder().withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER).build();
    /** The projection matrix (bound by RenderSystem.bindDefaultUniforms). */
    public static final BindGroupLayout PROJECTION =
            BindGroupLayout.builder().withUniform("Projection", UniformType.UNIFORM_BUFFER).build();
}
