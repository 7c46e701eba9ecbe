// Stand-in for com.mojang.blaze3d.pipeline.BindGroupLayout (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The samplers and uniform blocks a shader binds, by name. Inert: it only keeps them. */
public final class BindGroupLayout {
    private final List<String> samplers;
    private final List<String> uniforms;
    private final List<UniformType> uniformTypes;

    private BindGroupLayout(Builder b) {
        this.samplers = Collections.unmodifiableList(new ArrayList<>(b.samplers));
        this.uniforms = Collections.unmodifiableList(new ArrayList<>(b.uniforms));
        this.uniformTypes = Collections.unmodifiableList(new ArrayList<>(b.uniformTypes));
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> samplers() {
        return samplers;
    }

    public List<String> uniforms() {
        return uniforms;
    }

    @Override
    public String toString() {
        return "BindGroupLayout[samplers=" + samplers + ", uniforms=" + uniforms + "]";
    }

    public static final class Builder {
        private final List<String> samplers = new ArrayList<>();
        private final List<String> uniforms = new ArrayList<>();
        private final List<UniformType> uniformTypes = new ArrayList<>();

        public Builder withSampler(String name) {
            samplers.add(name);
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            uniforms.add(name);
            uniformTypes.add(type);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(this);
        }
    }
}
