/*
 * Keeps the current frame's projection matrix, camera render state and submit collector in static
 * state shared across threads. Any of the three capture methods (buildWorldProjection,
 * captureProjection, capture) overwrites CURRENT and sets valid. Readers (get, into, state) return
 * null until then, and again after invalidate. handProjection builds a separate matrix from the
 * window size and the camera's hudFov. armProjection prefers that matrix and falls back to
 * CURRENT. With a shader pack active, it also multiplies in the bobbing matrix stored by storeBob.
 */
package com.cytador.client.gl;

import com.cytador.client.compat.IrisCompat;
import com.cytador.client.debug.OutlineDebug;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class FrameCamera {

   //frameCamera (camera 3d affiche)

   private FrameCamera() {}

   /**
    * Shared matrix guarded by its own monitor. Every read and write locks it, and readers copy out
    * of it, so no caller ever holds this instance.
    */
   private static final Matrix4f CURRENT = new Matrix4f();
   /**
    * Gates get, into and state. It is set by any capture and cleared only by invalidate.
    */
   private static volatile boolean valid = false;
   private static volatile CameraRenderState state;
   private static volatile SubmitNodeCollector collector;

   private static final Projection WORLD_PROJECTION = new Projection();

   /**
    * Non-positive sizes or fov return early, so CURRENT and valid keep their previous values. This
    * path never touches state, so state() still returns whatever camera was captured last.
    */
   public static void buildWorldProjection(float fovHudDeg, float depthFar, int width, int height) {
      if (width <= 0 || height <= 0 || fovHudDeg <= 0.0F) {
         return;
      }
      WORLD_PROJECTION.setupPerspective(0.05F, depthFar, fovHudDeg, width, height);
      synchronized (CURRENT) {
         WORLD_PROJECTION.getMatrix(CURRENT);
      }
      valid = true;
      OutlineDebug.bump("0.camera.captured");
      OutlineDebug.once("0.camera.projConstruite", () -> OutlineDebug.mat(CURRENT));
   }

   /**
    * Kept apart from CURRENT so the hand projection can take the bobbing without touching the
    * captured world projection.
    */
   private static final Matrix4f BOB = new Matrix4f();

   public static void storeBob(Matrix4fc viewBobbingMatrix) {
      synchronized (BOB) {
         // A null matrix resets to identity, so a later bob() multiplication changes nothing.
         if (viewBobbingMatrix == null) {
            BOB.identity();
         } else {
            BOB.set(viewBobbingMatrix);
         }
      }
   }

   public static Matrix4f bob(Matrix4f out) {
      synchronized (BOB) {
         return out.set(BOB);
      }
   }

   /**
    * Multiplies CURRENT in place on the right. A second call in the same frame applies the bobbing
    * twice, and only the next capture overwrites it.
    */
   public static void applyBob(Matrix4fc viewBobbingMatrix) {
      if (viewBobbingMatrix == null) {
         return;
      }
      synchronized (CURRENT) {
         CURRENT.mul(viewBobbingMatrix);
      }
   }

   private static final Projection HAND_PROJECTION = new Projection();

   /**
    * Returns null without a valid camera state or when the window has zero width or height. Far is
    * raised to at least 64, so a depthFar of 32 becomes 64. The shared Projection is locked
    * because it is reconfigured on each call.
    */
   public static Matrix4f handProjection(Matrix4f out) {
      CameraRenderState st = state();
      Minecraft mc = Minecraft.getInstance();
      if (st == null || mc == null || mc.getWindow() == null) {
         return null;
      }
      int w = mc.getWindow().getWidth();
      int h = mc.getWindow().getHeight();
      if (w <= 0 || h <= 0 || st.hudFov <= 0.0F) {
         return null;
      }
      synchronized (HAND_PROJECTION) {
         HAND_PROJECTION.setupPerspective(
            0.05F,
            Math.max(64.0F, st.depthFar),
            st.hudFov,
            w,
            h
         );
         return HAND_PROJECTION.getMatrix(out);
      }
   }

   /**
    * Also records OutlineDebug.frameId in projFrameId, so readers can tell which frame this matrix
    * came from.
    */
   public static void captureProjection(Matrix4fc projection, CameraRenderState camera) {
      if (projection == null) {
         return;
      }
      synchronized (CURRENT) {
         CURRENT.set(projection);
      }
      state = camera;
      valid = true;
      projFrameId = OutlineDebug.frameId;
      OutlineDebug.bump("0.camera.captured");
      OutlineDebug.once("0.camera.projReelle", () -> OutlineDebug.mat(projection));
   }

   public static void capture(CameraRenderState camera) {
      // A null camera or matrix leaves CURRENT, state and valid as they were.
      if (camera == null || camera.projectionMatrix == null) {
         OutlineDebug.bump("0.camera.nullState");
         return;
      }
      OutlineDebug.bump("0.camera.captured");
      OutlineDebug.once("0.camera.firstProj", () -> OutlineDebug.mat(camera.projectionMatrix));
      synchronized (CURRENT) {
         CURRENT.set(camera.projectionMatrix);
      }
      state = camera;
      valid = true;
   }

   /**
    * Allocates a fresh copy on each call. into avoids that by writing into the caller's matrix.
    */
   public static Matrix4f get() {
      if (!valid) return null;
      synchronized (CURRENT) {
         return new Matrix4f(CURRENT);
      }
   }

   public static Matrix4f into(Matrix4f out) {
      if (!valid) return null;
      synchronized (CURRENT) {
         return out.set(CURRENT);
      }
   }

   /**
    * Stays -1 until captureProjection runs; the other captures do not update it.
    */
   public static volatile long projFrameId = -1L;

   /**
    * out is overwritten on either path. The fallback into() can itself return null when nothing is
    * captured.
    */
   public static Matrix4f armProjection(Matrix4f out) {
      Matrix4f main = handProjection(out);
      if (main == null) {
         return into(out);
      }
      // avec un pack de shaders, le bobbing n'est pas dans la projection de la main
      if (IrisCompat.isShaderPackActive()) {
         main.mul(bob(new Matrix4f()));
      }
      return main;
   }

   /**
    * The field can still hold a camera while valid is false; this hides it.
    */
   public static CameraRenderState state() {
      return valid ? state : null;
   }

   /**
    * Not gated by valid, so collector() returns this until invalidate.
    */
   public static void captureCollector(SubmitNodeCollector c) {
      OutlineDebug.bump("0.collector.captured");
      collector = c;
   }

   public static SubmitNodeCollector collector() {
      return collector;
   }

   /**
    * CURRENT and BOB are left as they are; clearing valid alone makes get, into and state return
    * null.
    */
   public static void invalidate() {
      valid = false;
      state = null;
      collector = null;
   }
}
