// Stand-in for net.minecraft.client.renderer.rendertype.RenderType (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;
import java.util.OptionalDouble;

/** A named RenderSetup: how submitted geometry is drawn. */
public class RenderType {
    private final String name;
    /** The setup (the mod's RenderTypeTexture reads it). */
    public final RenderSetup state;

    protected RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    /** True when the pipeline blends its colour output. */
    public boolean hasBlending() {
        return state.pipeline.getColorTargetState().blend().isPresent();
    }

    public PrimitiveTopology primitiveTopology() {
        return state.pipeline.getPrimitiveTopology();
    }

    public VertexFormat format() {
        return state.pipeline.getVertexFormat();
    }

    /** Readies a draw with this type's state. */
    public Prepared prepare() {
        return new Prepared();
    }

    /** "name:setup"; the setup part carries {@code texture[Optional[<id>]]} for Sampler0. */
    @Override
    public String toString() {
        return name + ":" + state;
    }

    /** A draw readied by {@link #prepare()}. */
    public final class Prepared {
        private Prepared() {
        }

        /**
         * Opens a pass on the output (the RenderSystem overrides when set, else the setup's target) and
         * issues the draw there; the stand-in pass only records it.
         */
        public void drawFromBuffer(GpuBuffer vertices, GpuBuffer indices, VertexFormat.IndexType indexType,
                                   int baseVertex, int firstIndex, int indexCount) {
            GpuTextureView color = RenderSystem.outputColorTextureOverride;
            GpuTextureView depth = RenderSystem.outputDepthTextureOverride;
            if (color == null) {
                RenderTarget target = state.outputTarget.getRenderTarget();
                if (target == null) return;
                color = target.getColorTextureView();
                depth = target.getDepthTextureView();
            }
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> name, color, Optional.empty(), depth, OptionalDouble.empty())) {
                pass.setPipeline(state.pipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.draw(indexCount, 1, firstIndex, 0);
            }
        }
    }
}
