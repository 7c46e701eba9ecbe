/*
 * Builds the mod's ten core shaders when the client registers shaders and keeps each resulting
 * ShaderInstance in a static field, which the renderer reads through the matching getter. The
 * three silhouette shaders, the player mask and the two view-depth shaders use the NEW_ENTITY
 * vertex format. The denoise, dilate and particle glow shaders use POSITION_TEX, so vertices drawn
 * with each shader must match its layout. Every field starts null and only a registration callback
 * fills it, so a getter called before registration returns null.
 */
package com.cytador.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.cytador.CytaDor;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "astoutline", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OutlineShaders {

    /**
     * Each field holds the instance most recently handed to its callback; a later run of the
     * handler replaces it.
     */
    private static ShaderInstance silhouetteShader;
    private static ShaderInstance silhouetteSolidShader;
    private static ShaderInstance silhouetteSolidCutoutShader;
    private static ShaderInstance silhouetteDenoiseShader;
    private static ShaderInstance dilateHShader;
    private static ShaderInstance dilateVShader;
    private static ShaderInstance playerMaskShader;
    private static ShaderInstance particleGlowShader;
    private static ShaderInstance viewDepthShader;
    private static ShaderInstance viewDepthItemShader;

    private OutlineShaders() {}

    /**
     * Plain accessors with no loading and no null check, so callers must handle null until
     * onRegisterShaders has run.
     */
    public static ShaderInstance silhouette() { return silhouetteShader; }
    public static ShaderInstance silhouetteSolid() { return silhouetteSolidShader; }
    public static ShaderInstance silhouetteSolidCutout() { return silhouetteSolidCutoutShader; }
    public static ShaderInstance silhouetteDenoise() { return silhouetteDenoiseShader; }
    public static ShaderInstance dilateH() { return dilateHShader; }
    public static ShaderInstance dilateV() { return dilateVShader; }
    public static ShaderInstance playerMask() { return playerMaskShader; }
    public static ShaderInstance particleGlow() { return particleGlowShader; }
    public static ShaderInstance viewDepth() { return viewDepthShader; }
    public static ShaderInstance viewDepthItem() { return viewDepthItemShader; }

    /**
     * Each ShaderInstance is built from a name in the astoutline namespace, which vanilla resolves
     * to a shader JSON under that namespace's shaders/core folder. A missing or invalid file makes
     * the constructor throw IOException, which propagates out of this handler.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        // registerShader hands the built instance to the callback, which stores it in its field
        // and logs that it loaded.
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("astoutline", "rendertype_silhouette"),
                DefaultVertexFormat.NEW_ENTITY
            ),
            s -> {
                silhouetteShader = s;
                CytaDor.LOGGER.info("AS-Outline: silhouette shader chargé");
            }
        );
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("astoutline", "rendertype_silhouette_solid"),
                DefaultVertexFormat.NEW_ENTITY
            ),
            s -> {
                silhouetteSolidShader = s;
                CytaDor.LOGGER.info("AS-Outline: silhouette_solid shader chargé");
            }
        );
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("astoutline", "rendertype_silhouette_solid_cutout"),
                DefaultVertexFormat.NEW_ENTITY
            ),
            s -> {
                silhouetteSolidCutoutShader = s;
                CytaDor.LOGGER.info("AS-Outline: silhouette_solid_cutout shader chargé");
            }
        );
        // First shader here built with POSITION_TEX, which carries only position and texture
        // coordinates, unlike the NEW_ENTITY layout used by the silhouette shaders above.
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("astoutline", "rendertype_silhouette_denoise"),
                DefaultVertexFormat.POSITION_TEX
            ),
            s -> {
                silhouetteDenoiseShader = s;
                CytaDor.LOGGER.info("AS-Outline: silhouette_denoise shader chargé");
            }
        );
        // Horizontal and vertical dilation are separate programs, so each has its own field and
        // getter.
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("astoutline", "rendertype_dilate_h"),
                DefaultVertexFormat.POSITION_TEX
            ),
            s -> {
                dilateHShader = s;
                CytaDor.LOGGER.info("AS-Outline: dilate_h shader chargé");
            }
        );
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("astoutline", "rendertype_dilate_v"),
                DefaultVertexFormat.POSITION_TEX
            ),
            s -> {
                dilateVShader = s;
                CytaDor.LOGGER.info("AS-Outline: dilate_v shader chargé");
            }
        );
        // Returns to NEW_ENTITY: the player mask uses the same vertex layout as the silhouette
        // shaders.
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("astoutline", "rendertype_player_mask"),
                DefaultVertexFormat.NEW_ENTITY
            ),
            s -> {
                playerMaskShader = s;
                CytaDor.LOGGER.info("AS-Outline: player_mask shader chargé");
            }
        );
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("astoutline", "rendertype_particle_glow"),
                DefaultVertexFormat.POSITION_TEX
            ),
            s -> {
                particleGlowShader = s;
                CytaDor.LOGGER.info("AS-Outline: particle_glow shader chargé");
            }
        );
        // The two view-depth shaders share the NEW_ENTITY layout and differ only in the resource
        // they load.
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("astoutline", "rendertype_viewdepth"),
                DefaultVertexFormat.NEW_ENTITY
            ),
            s -> {
                viewDepthShader = s;
                CytaDor.LOGGER.info("AS-Outline: viewdepth shader chargé");
            }
        );
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("astoutline", "rendertype_viewdepth_item"),
                DefaultVertexFormat.NEW_ENTITY
            ),
            s -> {
                viewDepthItemShader = s;
                CytaDor.LOGGER.info("AS-Outline: viewdepth_item shader chargé");
            }
        );
    }
}
