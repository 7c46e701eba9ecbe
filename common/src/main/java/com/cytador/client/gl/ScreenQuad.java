/*
 * Holds full-screen quad data and a draw helper for render passes. draw issues a three-vertex,
 * single-instance draw on the given pass. It counts each call and success in OutlineDebug and
 * records exceptions instead of throwing them. The vertex buffer is built lazily by get and
 * released by invalidate.
 */
package com.cytador.client.gl;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.cytador.CytaDor;
import com.cytador.client.debug.OutlineDebug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ScreenQuad {

   // x, y, z, u, v
   private static final float[] VERTICES = {
      -1f, -1f, 0f, 0f, 0f,
       1f, -1f, 0f, 1f, 0f,
       1f,  1f, 0f, 1f, 1f,
      -1f,  1f, 0f, 0f, 1f
   };

   private static GpuBuffer buffer;

   private ScreenQuad() {
   }

   public static void draw(RenderPass pass) {
      OutlineDebug.bump("B.quad.appel");
      try {
         // An exception is noted and swallowed, so the pass goes on and only the success counter
         // is skipped.
         pass.draw(3, 1, 0, 0);
         OutlineDebug.bump("B.quad.dessine");
      } catch (Throwable t) {
         OutlineDebug.note("B.quad.EXCEPTION", t::toString);
      }
   }

   private static GpuBuffer get() {
      // Rebuilt when missing or closed. On failure it logs the error and returns null, and the
      // next call tries again.
      if (buffer == null || buffer.isClosed()) {
         try {
            ByteBuffer bb = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder());
            for (float v : VERTICES) {
               bb.putFloat(v);
            }
            bb.rewind();
            buffer = RenderSystem.getDevice().createBuffer(
               () -> "astoutline/quad plein ecran",
               32,
               bb
            );
         } catch (Throwable t) {
            CytaDor.LOGGER.error("AS-Outline: creation du quad plein ecran echouee", t);
            return null;
         }
      }
      return buffer;
   }

   public static void invalidate() {
      // Closes the buffer before dropping it, so the next get creates a new one.
      if (buffer != null && !buffer.isClosed()) {
         buffer.close();
      }
      buffer = null;
   }
}
