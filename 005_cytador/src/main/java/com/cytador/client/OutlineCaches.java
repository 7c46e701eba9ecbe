package com.cytador.client;

import com.cytador.CytaDor;
import com.cytador.client.color.ChameleonColor;
import com.cytador.client.compat.InventoryParticlesCompat;
import com.cytador.client.contour.ItemContour;
import com.cytador.client.gl.PostShaders;
import com.cytador.client.particle.HeldItemShapeSampler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Bus d'invalidation des caches (silhouette, contour, couleurs, glint) et des shaders post-process.
 *
 * <p>L'invalidation est branchée sur le <b>rechargement des ressources</b> : à chaque rechargement,
 * on vide tout et la géométrie se reconstruit depuis la pose actuelle.</p>
 */
public final class OutlineCaches {

    private OutlineCaches() {}

    /**
     * A second successful install would add a second listener and invalidate everything twice per
     * reload.
     */
    private static boolean installed = false;

    /** Connecte l'invalidation une fois le gestionnaire de ressources rechargeable disponible. */
    public static void installOnce() {
        if (installed) return;
        Minecraft mc = Minecraft.getInstance();
        // Returns without setting installed, so a call made before the reloadable manager exists
        // can simply be repeated later.
        if (mc == null || !(mc.getResourceManager() instanceof ReloadableResourceManager rrm)) return;
        installed = true;
        rrm.registerReloadListener(new Listener());
        CytaDor.LOGGER.info("AS-Outline: invalidation des caches branchee sur le rechargement de ressources.");
    }

    /** Vide tous les caches et recharge les shaders post-process. */
    public static void invalidateAll() {
        DeferredSilhouette.invalidateMeshCache();   // caches silhouette par-forme générique
        ChameleonColor.invalidate();                // couleur pilotée par la texture
        HeldItemShapeSampler.invalidate();          // silhouette de l'item tenu
        com.cytador.client.compat.InventoryParticlesCompat.invalidate(); // index des particules du pack
        ItemContour.clearCache();                   // couches d'item mises en cache obsolètes
        GlintTexture.invalidate();                  // vitrail à recolorer au prochain sync
        PostShaders.reload();                       // shaders post-process rechargés
    }

    /** Écouteur de ressources minimal : invalide tout à chaque rechargement. */
    private static final class Listener implements PreparableReloadListener {
        @Override
        public CompletableFuture<Void> reload(PreparationBarrier stage, ResourceManager resourceManager, ProfilerFiller prepare, ProfilerFiller apply, Executor prepareExecutor, Executor applyExecutor) {
            // Nothing is prepared, hence wait(null). Invalidation runs on the apply executor only
            // after every listener has passed the preparation barrier, so the new resources are in
            // place.
            return stage.wait(null).thenRunAsync(OutlineCaches::invalidateAll, applyExecutor);
        }

        /**
         * Name under which this listener is reported during reloads.
         */
        @Override public String getName() { return "astoutline/caches"; }
    }
}
