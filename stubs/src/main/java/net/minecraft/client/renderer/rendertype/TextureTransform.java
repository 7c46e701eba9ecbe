// Stand-in for net.minecraft.client.renderer.rendertype.TextureTransform (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.renderer.rendertype;

/** A named animation of texture coordinates (the glint scroll); the stand-in keeps only the name. */
public final class TextureTransform {
    /** World-scale glint, as on armour and entities. */
    public static final TextureTransform ENTITY_GLINT_TEXTURING = new TextureTransform("entity_glint_texturing");
    /** Item-scale glint, used by RenderTypes.glint(). */
    public static final TextureTransform GLINT_TEXTURING = new TextureTransform("glint_texturing");

    private final String name;

    private TextureTransform(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
