/*
 * Lazily builds a single glint render type from the GLINT pipeline, with the armor glint texture
 * bound to Sampler0 and the entity glint texture transform. SOURCE and TEXTURE name the same
 * identifier.
 */
package com.cytador.client;

import com.cytador.mixin.RenderTypeCreateInvoker;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.resources.Identifier;

public final class MainGlintType {
    private MainGlintType() {}

    public static final Identifier TEXTURE =
            ItemFeatureRenderer.ENCHANTED_GLINT_ARMOR;

    public static final Identifier SOURCE =
            ItemFeatureRenderer.ENCHANTED_GLINT_ARMOR;

    private static RenderType cache;

    public static RenderType get() {
        // The first call creates the type and later calls return the same instance;
        // OutlineCaches.invalidateAll does not reset it, so it survives resource reloads.
        if (cache == null) {
            cache = RenderTypeCreateInvoker.astoutline$create(
                    "astoutline/glint_main",
                    RenderSetup.builder(RenderPipelines.GLINT)
                            .withTexture("Sampler0", TEXTURE)
                            .setTextureTransform(TextureTransform.ENTITY_GLINT_TEXTURING)
                            .createRenderSetup());
        }
        return cache;
    }
}
