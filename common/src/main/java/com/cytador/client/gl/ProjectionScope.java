/*
 * Temporarily replaces the projection matrix in RenderSystem and puts the previous one back on
 * close, so it is meant for try-with-resources. The new matrix is uploaded to transient GPU memory
 * each time a scope is pushed.
 */
package com.cytador.client.gl;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;

public final class ProjectionScope implements AutoCloseable {

   private final boolean pushed;
   private final GpuBufferSlice previous;
   private final ProjectionType previousType;
   private static final int MATRIX_BYTES = 64;

   private ProjectionScope(boolean pushed, GpuBufferSlice previous, ProjectionType previousType) {
      this.pushed = pushed;
      this.previous = previous;
      this.previousType = previousType;
   }

   /**
    * A null matrix gives an inert scope that changes nothing and restores nothing.
    */
   public static ProjectionScope push(Matrix4f projection, ProjectionType type) {
      if (projection == null) {
         return new ProjectionScope(false, null, null);
      }
      GpuBufferSlice rbPrevious = RenderSystem.getProjectionMatrixBuffer();
      ProjectionType rbPreviousType = RenderSystem.getProjectionType();
      ByteBuffer bb = ByteBuffer.allocateDirect(MATRIX_BYTES).order(ByteOrder.nativeOrder());
      // JOML writes the 16 floats column-major through a view sharing bb's memory. The position of
      // bb stays at 0, so the upload reads all 64 bytes.
      projection.get(bb.asFloatBuffer());
      GpuBufferSlice slice = RenderSystem.getDevice()
            .createCommandEncoder().transientMemory().uploadStaging(bb, 256L, 128);
      RenderSystem.setProjectionMatrix(slice, type);
      return new ProjectionScope(true, rbPrevious, rbPreviousType);
   }

   @Override
   public void close() {
      // With no previous buffer to restore, the pushed matrix stays in place after close.
      if (pushed && previous != null) {
         RenderSystem.setProjectionMatrix(previous, previousType);
      }
   }
}
