/*
 * Batches vertices for one RenderType at a time and draws them immediately. Each open allocates a
 * BufferBuilder over a fresh ByteBufferBuilder. flush builds the mesh, uploads it as a GPU vertex
 * buffer and draws it with the sequential index buffer for its topology. During that draw the
 * output texture overrides are cleared and the Iris bypass is set. Opening a different type
 * flushes the pending one first. close flushes, so the batch works in try-with-resources.
 */
package com.cytador.client.gl;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytador.CytaDor;
import com.cytador.client.PerfProbe;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.debug.OutlineDebug;

import net.minecraft.client.renderer.rendertype.RenderType;

public final class ImmediateBatch implements AutoCloseable {

   private final String label;
   /**
    * At least 4096 bytes, so a request of 1000 still allocates 4096.
    */
   private final int bytes;

   private RenderType openType;
   private ByteBufferBuilder scratch;
   private BufferBuilder builder;

   // true : le dessin contourne le pack de shaders
   private boolean rbEcarterLePack = true;

   public ImmediateBatch confieAuPack() {
      rbEcarterLePack = false;
      return this;
   }

   public ImmediateBatch(String label, int bytes) {
      this.label = label;
      this.bytes = Math.max(4096, bytes);
   }

   /**
    * For the same type it returns the existing builder, so vertices accumulate into one draw. For
    * a different type it flushes first and then allocates new scratch memory.
    */
   public VertexConsumer open(RenderType type) {
      if (openType != null && openType != type) {
         flush();
      }
      if (builder == null || openType != type) {
         scratch = new ByteBufferBuilder(bytes);
         builder = new BufferBuilder(scratch, type.primitiveTopology(), type.format());
         openType = type;
      }
      return builder;
   }

   /**
    * Flushes right after emitting, so vertices left open earlier for the same type go out in this
    * draw.
    */
   public void draw(RenderType type, Emitter emitter) {
      emitter.emit(open(type));
      flush();
   }

   /**
    * Only tells whether a builder is open, not whether any vertex was written.
    */
   public boolean isEmpty() {
      return openType == null;
   }

   public void flush() {
      if (openType == null) return;
      RenderType type = openType;
      BufferBuilder bb = builder;
      ByteBufferBuilder sc = scratch;
      // The fields are cleared before building, so an open during or after a failed flush starts a
      // fresh builder.
      openType = null;
      builder = null;
      scratch = null;
      try {
         MeshData mesh = bb.build();
         // A null mesh means no vertex was written; only the debug counter records it.
         if (mesh == null) {
            if (OutlineDebug.enabled) {
               OutlineDebug.bump("N.vide." + label);
            }
            return;
         }
         try (MeshData data = mesh) {
            MeshData.DrawState st = mesh.drawState();
            int indexCount = st.indexCount();
            if (indexCount <= 0) return;
            try (GpuBuffer vertices = RenderSystem.getDevice()
                  .createBuffer(() -> label, 40, mesh.vertexBuffer())) {
               // Indices come from the shared sequential buffer for the topology, sized to
               // indexCount.
               RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(st.primitiveTopology());
               // dessin direct vers la cible principale, sans les overrides en cours
               GpuTextureView savedColor = RenderSystem.outputColorTextureOverride;
               GpuTextureView savedDepth = RenderSystem.outputDepthTextureOverride;
               RenderSystem.outputColorTextureOverride = null;
               RenderSystem.outputDepthTextureOverride = null;
               // setBypass returns a value that restoreBypass takes back after the draw.
               boolean rbBypass = rbEcarterLePack
                     ? IrisCompat.setBypass(true)
                     : IrisCompat.setBypass(false);
               try {
                  type.prepare().drawFromBuffer(vertices, indices.getBuffer(indexCount), indices.type(), 0, 0, indexCount);
               } finally {
                  IrisCompat.restoreBypass(rbBypass);
                  RenderSystem.outputColorTextureOverride = savedColor;
                  RenderSystem.outputDepthTextureOverride = savedDepth;
               }
               if (OutlineDebug.enabled) {
                  OutlineDebug.bump("9.draw.effectue", indexCount + " indices, override "
                        + (savedColor != null ? "neutralise" : "absent"));
               }
               if (OutlineDebug.enabled) {
                  OutlineDebug.bump("N.draw." + label, indexCount + " indices");
               }
               PerfProbe.countDraw();
            }
         }
      } catch (Throwable t) {
         CytaDor.LOGGER.warn("AS-Outline: dessin immediat {} echoue : {}", label, t.toString());
      } finally {
         try {
            // Scratch memory is closed on every path, including the null-mesh and zero-index
            // returns.
            sc.close();
         } catch (Throwable e) {
         }
      }
   }

   @Override
   public void close() {
      flush();
   }

   public static PrimitiveTopology quads() {
      return PrimitiveTopology.QUADS;
   }

   @FunctionalInterface
   public interface Emitter {
      void emit(VertexConsumer v);
   }
}
