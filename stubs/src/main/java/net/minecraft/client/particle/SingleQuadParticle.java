// Stand-in for net.minecraft.client.particle.SingleQuadParticle (host class not served by any registry), for the
// astoutline build: only the members the build calls. A particle drawn as one camera-facing textured quad.
package net.minecraft.client.particle;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public abstract class SingleQuadParticle extends Particle {

    protected float quadSize = 0.1F;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z,
                                 double xd, double yd, double zd, TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void setColor(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    // The sprite's corners in its atlas (0 without a sprite).
    protected float getU0() { return sprite == null ? 0.0F : sprite.getU0(); }

    protected float getU1() { return sprite == null ? 0.0F : sprite.getU1(); }

    protected float getV0() { return sprite == null ? 0.0F : sprite.getV0(); }

    protected float getV1() { return sprite == null ? 0.0F : sprite.getV1(); }

    @Override
    public ParticleRenderType getGroup() {
        return ParticleRenderType.SINGLE_QUADS;
    }

    /** The atlas and pipeline the quad is drawn with. */
    protected abstract Layer getLayer();

    /** Hands the quad to the frame's render state: the stand-in renderer draws nothing, so nothing is handed. */
    public void extract(QuadParticleRenderState state, Camera camera, float partialTicks) {
    }

    /** How a quad is drawn: blending, the atlas its sprite is in, and the pipeline. */
    public record Layer(boolean translucent, Identifier textureAtlasLocation, RenderPipeline pipeline) {

        public static final Layer TRANSLUCENT =
                new Layer(true, TextureAtlas.LOCATION_PARTICLES, RenderPipelines.TRANSLUCENT_PARTICLE);

        /** The translucent layer of the sprite's atlas. */
        public static Layer bySprite(TextureAtlasSprite sprite) {
            Identifier atlas = sprite.atlasLocation();
            return atlas.equals(TRANSLUCENT.textureAtlasLocation()) ? TRANSLUCENT
                    : new Layer(true, atlas, TRANSLUCENT.pipeline());
        }
    }
}
