/*
 * Declares the post-processing outline and glow pipelines. Each one's vertex and fragment shaders
 * come from astoutline:post/<name>, over the POST_PROCESSING snippet, with culling off and an
 * optional blend. Samplers are named Sampler0 upwards, and a block named OutlineUniforms is added
 * when there are uniforms. buildOnce fills the static fields; the getters return null before it
 * runs.
 */
package com.cytador.client.gl;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.cytador.CytaDor;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class OutlinePipelines {

   private OutlinePipelines() {
   }

   private static Identifier shader(String name) {
      return Identifier.fromNamespaceAndPath("astoutline", "post/" + name);
   }

   /**
    * Short form: no location suffix and the default color target.
    */
   private static OutlinePipeline build(String name, int samplers, Map<String, Integer> uniforms) {
      return build(name, samplers, uniforms, "", null);
   }

   /**
    * The suffix keeps two pipelines built from one shader apart, as with particle_glow and
    * particle_glow_additif.
    */
   private static OutlinePipeline build(String name, int samplers, Map<String, Integer> uniforms,
                                        String locationSuffix, BlendFunction blend) {
      BindGroupLayout.Builder group = BindGroupLayout.builder();
      for (int i = 0; i < samplers; i++) {
         // With 6 samplers, as for dilate_v, the names run Sampler0 to Sampler5.
         group.withSampler("Sampler" + i);
      }
      String block = "OutlineUniforms";
      // The block is declared only when uniforms exist, matching bindUniforms skipping an empty
      // layout.
      if (!uniforms.isEmpty()) {
         group.withUniform(block, UniformType.UNIFORM_BUFFER);
      }
      RenderPipeline pipeline = RenderPipeline.builder(new RenderPipeline.Snippet[]{RenderPipelines.POST_PROCESSING_SNIPPET})
         .withLocation(Identifier.fromNamespaceAndPath("astoutline", name + locationSuffix))
         .withVertexShader(shader(name))
         .withFragmentShader(shader(name))
         .withBindGroupLayout(group.build())
         .withCull(false)
         .withColorTargetState(blend == null
               ? ColorTargetState.DEFAULT
               : new ColorTargetState(blend))
         .build();
      // One-element array used as an out-parameter for the block size computed by pack.
      int[] size = new int[1];
      Map<String, OutlinePipeline.Slot> layout = OutlinePipeline.pack(uniforms, size);
      return new OutlinePipeline(pipeline, block, layout, size[0]);
   }

   // paires (nom, nombre de composantes)
   private static Map<String, Integer> uniforms(Object... pairs) {
      Map<String, Integer> m = new LinkedHashMap<>();
      for (int i = 0; i < pairs.length; i += 2) {
         m.put((String) pairs[i], (Integer) pairs[i + 1]);
      }
      return m;
   }

   private static OutlinePipeline denoise;
   private static OutlinePipeline dilateH;
   private static OutlinePipeline dilateV;
   private static OutlinePipeline particleGlow;
   private static OutlinePipeline particleGlowAdd;
   private static OutlinePipeline debugCopy;

   public static OutlinePipeline debugCopy() { return debugCopy; }
   public static OutlinePipeline silhouetteDenoise() { return denoise; }
   public static OutlinePipeline dilateH() { return dilateH; }
   public static OutlinePipeline dilateV() { return dilateV; }
   public static OutlinePipeline particleGlow() { return particleGlow; }
   public static OutlinePipeline particleGlowAdditive() { return particleGlowAdd; }

   /**
    * Set before building, so if a build throws, later calls return at once and the remaining
    * fields stay null.
    */
   private static boolean built;

   public static void buildOnce() {
      if (built) return;
      built = true;
      denoise = build("silhouette_denoise", 1, uniforms());
      dilateH = build("dilate_h", 1, uniforms("OutlineRadius", 1));
      // Eleven scalars after the vec3 color pack to 56 bytes, rounded up to a 64-byte block.
      // Output is blended as premultiplied alpha.
      dilateV = build("dilate_v", 6,
         uniforms("OutlineColor", 3, "OutlineRadius", 1, "SolidRadius", 1,
                  "OutlineAlpha", 1, "GlowStrength", 1,
                  "PlayerMaskActive", 1, "MobMaskActive", 1,
                  "DepthBias", 1, "DebugDepth", 1,
                  "DistanceFade", 1, "Blur", 1,
                  "Sharpness", 1),
         "", BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA);
      Map<String, Integer> glowUniforms = uniforms("Tint", 3, "BlurDir", 2, "BlurRadius", 1);
      debugCopy = build("debug_copy", 1, uniforms());
      particleGlow = build("particle_glow", 1, glowUniforms);
      // Same shader and uniforms as particleGlow, with additive blending and a distinct location.
      particleGlowAdd = build("particle_glow", 1,
         uniforms("Tint", 3, "BlurDir", 2, "BlurRadius", 1),
         "_additif", BlendFunction.ADDITIVE);

      CytaDor.LOGGER.info("AS-Outline: 5 pipelines de post-process declares.");
   }
}
