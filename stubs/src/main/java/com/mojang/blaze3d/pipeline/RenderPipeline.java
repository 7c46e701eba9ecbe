// Stand-in for com.mojang.blaze3d.pipeline.RenderPipeline (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** An inert pipeline description: shaders, bindings, vertex format, topology, depth and colour states. */
public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology primitiveTopology;
    private final boolean cull;
    private final DepthStencilState depthStencilState;
    private final ColorTargetState colorTargetState;
    private final Map<String, Float> shaderDefines;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        this.vertexFormat = b.vertexFormat;
        this.primitiveTopology = b.primitiveTopology == null ? PrimitiveTopology.TRIANGLES : b.primitiveTopology;
        this.cull = b.cull == null || b.cull;
        this.depthStencilState = b.depthStencilState;
        this.colorTargetState = b.colorTargetState == null ? ColorTargetState.DEFAULT : b.colorTargetState;
        this.shaderDefines = Map.copyOf(b.shaderDefines);
    }

    /** A builder that starts from the given snippets, applied in order. */
    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) {
            b.merge(s.values);
        }
        return b;
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public Map<String, Float> getShaderDefines() {
        return shaderDefines;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    /** A reusable part of a pipeline description. */
    public static final class Snippet {
        private final Builder values;

        private Snippet(Builder values) {
            this.values = values;
        }
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private VertexFormat vertexFormat;
        private PrimitiveTopology primitiveTopology;
        private Boolean cull;
        private DepthStencilState depthStencilState;
        private ColorTargetState colorTargetState;
        private final Map<String, Float> shaderDefines = new LinkedHashMap<>();

        private Builder() {
        }

        private void merge(Builder o) {
            if (o.location != null) location = o.location;
            if (o.vertexShader != null) vertexShader = o.vertexShader;
            if (o.fragmentShader != null) fragmentShader = o.fragmentShader;
            bindGroupLayouts.addAll(o.bindGroupLayouts);
            if (o.vertexFormat != null) vertexFormat = o.vertexFormat;
            if (o.primitiveTopology != null) primitiveTopology = o.primitiveTopology;
            if (o.cull != null) cull = o.cull;
            if (o.depthStencilState != null) depthStencilState = o.depthStencilState;
            if (o.colorTargetState != null) colorTargetState = o.colorTargetState;
            shaderDefines.putAll(o.shaderDefines);
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            this.bindGroupLayouts.add(layout);
            return this;
        }

        /** The vertex format read from vertex buffer slot {@code slot} (the build uses slot 0 only). */
        public Builder withVertexBinding(int slot, VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            this.shaderDefines.put(name, value);
            return this;
        }

        public RenderPipeline build() {
            // build() checks nothing in this stub, so a missing location, shader or vertex format
            // leaves that field null. The game's builder throws IllegalStateException for a
            // missing required field.
            return new RenderPipeline(this);
        }

        /** This partial description as a snippet for other builders. */
        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.merge(this);
            return new Snippet(copy);
        }
    }
}
