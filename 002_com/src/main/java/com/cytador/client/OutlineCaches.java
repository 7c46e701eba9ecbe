package com.cytador.client;

import com.cytador.CytaDor;
import com.cytador.client.color.ChameleonColor;
import com.cytador.client.compat.InventoryParticlesCompat;
import com.cytador.client.contour.ItemContour;
import com.cytador.client.gl.PostShaders;
import com.cytador.client.particle.HeldItemShapeSampler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3304;
import net.minecraft.class_3695;

/**
* A single point that invalidates the client caches built from the loaded resources, hooked on the
* resource reload:
* <ul>
* <li>{@link DeferredSilhouette}'s mesh cache;</li>
* <li>{@link ChameleonColor}'s cache;</li>
* <li>{@link HeldItemShapeSampler}'s cache;</li>
* <li>{@link InventoryParticlesCompat}'s cache;</li>
* <li>{@link ItemContour}'s contour cache;</li>
* <li>{@link GlintTexture}'s applied state, so the glint texture is re-baked;</li>
* <li>the {@link PostShaders}, which are reloaded.</li>
* </ul>
* <p>
* The invalidation runs after the reload's preparation stage, on the apply executor.
*/
public final class OutlineCaches {

   private OutlineCaches() {}

   private static boolean installed = false;

   /** Hooks the resource reload. Safe to call several times (installs only once). */
   public static void installOnce() {
      if (installed) return;
      class_310 mc = class_310.method_1551();
      // If the client or a reloadable resource manager is not available yet, installed stays false
      // so a later call can hook the reload.
      if (!(mc != null && mc.method_1478() instanceof class_3304 reloadManager)) return;
      installed = true;
      reloadManager.method_14477(new Listener());
      CytaDor.LOGGER.info("AS-Outline: invalidation des caches branchee sur le rechargement de ressources.");
   }

   /** Clears every resource-derived client cache. */
   public static void invalidateAll() {
      DeferredSilhouette.invalidateMeshCache();
      ChameleonColor.invalidate();
      HeldItemShapeSampler.invalidate();
      InventoryParticlesCompat.invalidate();
      ItemContour.clearCache();
      // This only clears the applied state. The glint is re-baked by the next GlintTexture.sync(),
      // not here.
      GlintTexture.invalidate();
      PostShaders.reload();
   }

   /** Listener on the vanilla reload pipeline. Stateless: does the same thing on every reload. */
   private static final class Listener implements class_3302 {
      @Override
      public CompletableFuture<Void> method_25931(
         class_3302.class_4045 barrier,
         class_3300 manager,
         class_3695 prepProfiler,
         class_3695 applyProfiler,
         Executor prepExecutor,
         Executor applyExecutor
      ) {
         // Nothing to prepare: wait for the barrier, then clear on the apply executor.
         return barrier.method_18352(null).thenRunAsync(OutlineCaches::invalidateAll, applyExecutor);
      }

      @Override
      public String method_22322() {
         // Identifies this listener in the reload pipeline.
         return "astoutline/caches";
      }
   }
}
