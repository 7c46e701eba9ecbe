// Stand-in for Minecraft's BakedQuad (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Vector3fc;

/** One face of a baked model: four positions, four packed UVs (see UVPair) and its material. */
public final class BakedQuad {
    private final Vector3fc[] positions;
    private final long[] packedUVs;
    private final MaterialInfo materialInfo;

    public BakedQuad(Vector3fc[] positions, long[] packedUVs, MaterialInfo materialInfo) {
        if (positions.length != 4 || packedUVs.length != 4) throw new IllegalArgumentException("a quad has 4 vertices");
        this.positions = positions.clone();
        this.packedUVs = packedUVs.clone();
        this.materialInfo = materialInfo;
    }

    public Vector3fc position(int vertex) {
        return positions[vertex];
    }

    public long packedUV(int vertex) {
        return packedUVs[vertex];
    }

    public MaterialInfo materialInfo() {
        return materialInfo;
    }

    /** The sprite the UVs point into, and the render type items draw this quad with. */
    public record MaterialInfo(TextureAtlasSprite sprite, RenderType itemRenderType) {
    }
}
