/*
 * Pairs a RenderPipeline with its uniform block laid out by std140 rules. set writes floats into a
 * direct staging buffer at each slot's offset. bindUniforms uploads the whole buffer to transient
 * GPU memory and binds it under the block name for one pass. pack computes the offsets and the
 * total size at construction time.
 */
package com.cytador.client.gl;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.CytaDor;
import com.cytador.client.OutlineProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OutlinePipeline implements OutlineProgram {

   public RenderPipeline pipeline() { return pipeline; }

   private final RenderPipeline pipeline;
   private final String blockName;
   private final Map<String, Slot> layout;
   private final ByteBuffer staging;

   /**
    * Byte offset into the block and number of floats.
    */
   record Slot(int offset, int components) {
   }

   OutlinePipeline(RenderPipeline pipeline, String blockName, Map<String, Slot> layout, int size) {
      this.pipeline = pipeline;
      this.blockName = blockName;
      this.layout = layout;
      // New direct buffers start zeroed, so slots never set read as 0.
      this.staging = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
   }

   @Override
   public void set(String name, float... values) {
      // Unknown names are ignored. Values beyond the slot's components are dropped, and a shorter
      // array leaves the remaining components at their earlier values.
      Slot slot = layout.get(name);
      if (slot == null) return;
      int n = Math.min(values.length, slot.components());
      for (int i = 0; i < n; i++) {
         staging.putFloat(slot.offset() + i * 4, values[i]);
      }
   }

   public void bindUniforms(RenderPass pass) {
      // An empty layout matches a pipeline built without a uniform block, so nothing is bound.
      if (layout.isEmpty()) return;
      staging.rewind();
      GpuBufferSlice slice = RenderSystem.getDevice().createCommandEncoder().transientMemory().uploadStaging(staging, 256L, 128);
      pass.setUniform(blockName, slice);
   }

   // alignement std140 : scalaire 4, vec2 8, vec3/vec4 16
   static Map<String, Slot> pack(Map<String, Integer> declared, int[] sizeOut) {
      Map<String, Slot> out = new LinkedHashMap<>();
      int off = 0;
      for (Map.Entry<String, Integer> e : declared.entrySet()) {
         int comps = e.getValue();
         int align = comps == 1 ? 4 : (comps == 2 ? 8 : 16);
         off = (off + align - 1) / align * align;
         out.put(e.getKey(), new Slot(off, comps));
         off += comps * 4;
      }
      // The total is rounded to a multiple of 16 with a floor of 16, so an empty block still
      // allocates 16 bytes.
      sizeOut[0] = Math.max(16, (off + 15) / 16 * 16);
      CytaDor.LOGGER.debug("AS-Outline: bloc d'uniformes de {} octets pour {} entrees", sizeOut[0], out.size());
      return out;
   }
}
