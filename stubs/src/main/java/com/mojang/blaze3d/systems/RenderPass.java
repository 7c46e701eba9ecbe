// Stand-in for com.mojang.blaze3d.systems.RenderPass (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4f;

/**
 * An inert render pass: keeps its targets, pipeline, bound textures and uniforms, and counts draws. The mods'
 * shaders of a pipeline are compiled once, as a check (standin.ShaderCheck).
 */
public class RenderPass implements AutoCloseable {
    private final Supplier<String> label;
    private final GpuTextureView color;
    private final GpuTextureView depth;
    private RenderPipeline pipeline;
    private final Map<String, GpuTextureView> textures = new LinkedHashMap<>();
    private final Map<String, GpuSampler> samplers = new LinkedHashMap<>();
    private final Map<String, GpuBufferSlice> uniforms = new LinkedHashMap<>();
    private int draws;
    private boolean closed;

    RenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4f> clearColor,
               GpuTextureView depth, OptionalDouble clearDepth) {
        this.label = label;
        this.color = color;
        this.depth = depth;
        clearColor.ifPresent(c -> {
            if (color != null) color.texture().noteClear(c.x, c.y, c.z, c.w);
        });
        clearDepth.ifPresent(d -> {
            if (depth != null) depth.texture().noteClear((float) d);
        });
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
        standin.ShaderCheck.check(pipeline);
    }

    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        textures.put(name, view);
        samplers.put(name, sampler);
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    /** Where the game would draw: only counted. */
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        if (closed) throw new IllegalStateException("render pass already closed");
        draws++;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "RenderPass[" + (label == null ? "" : label.get()) + ", pipeline " + pipeline
                + ", textures " + textures.keySet() + ", uniforms " + uniforms.keySet() + ", " + draws + " draws]";
    }
}
