// Stand-in for net.minecraft.client.renderer.rendertype.RenderSetup (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** What a render type draws with: pipeline, textures by sampler name, lightmap, output target, texture transform. */
public final class RenderSetup {
    final RenderPipeline pipeline;
    /** Textures by sampler name (the mod's RenderTypeTexture reads "Sampler0"). */
    public final Map<String, TextureBinding> textures;
    final boolean useLightmap;
    final OutputTarget outputTarget;
    final TextureTransform textureTransform;

    private RenderSetup(RenderSetupBuilder b) {
        this.pipeline = b.pipeline;
        this.textures = Collections.unmodifiableMap(new LinkedHashMap<>(b.textures));
        this.useLightmap = b.useLightmap;
        this.outputTarget = b.outputTarget == null ? OutputTarget.MAIN_TARGET : b.outputTarget;
        this.textureTransform = b.textureTransform;
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    @Override
    public String toString() {
        TextureBinding main = textures.get("Sampler0");
        return "RenderSetup[pipeline=" + pipeline
                + ", texture[" + java.util.Optional.ofNullable(main == null ? null : main.location()) + "]"
                + ", textures=" + textures.keySet() + ", lightmap=" + useLightmap
                + ", output=" + outputTarget + ", transform=" + textureTransform + "]";
    }

    /** A texture bound to a sampler, by id. */
    public record TextureBinding(Identifier location) {
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, TextureBinding> textures = new LinkedHashMap<>();
        private boolean useLightmap;
        private OutputTarget outputTarget;
        private TextureTransform textureTransform;

        private RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, new TextureBinding(texture));
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            this.useLightmap = true;
            return this;
        }

        public RenderSetupBuilder setOutputTarget(OutputTarget target) {
            this.outputTarget = target;
            return this;
        }

        public RenderSetupBuilder setTextureTransform(TextureTransform transform) {
            this.textureTransform = transform;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this);
        }
    }
}
