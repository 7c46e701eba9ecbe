/*
 * Registers one reload listener on the client resource manager, and on every resource reload runs
 * invalidateAll on the game executor after the preparation barrier. invalidateAll clears the
 * caches of the silhouette, color, particle, contour, glint texture, tier, screen quad and camera
 * code and calls the outline pipelines' buildOnce. It can also be called directly.
 */
package com.cytador.client;

import com.cytador.CytaDor;
import com.cytador.client.color.ChameleonColor;
import com.cytador.client.color.TierResolver;
import com.cytador.client.compat.InventoryParticlesCompat;
import com.cytador.client.contour.ItemContour;
import com.cytador.client.gl.FrameCamera;
import com.cytador.client.gl.OutlinePipelines;
import com.cytador.client.gl.ScreenQuad;
import com.cytador.client.particle.HeldItemShapeSampler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

public final class OutlineCaches {
    private OutlineCaches() {}

    private static boolean installed = false;

    public static void installOnce() {
        if (installed) {
            return;
        }
        var mc = Minecraft.getInstance();
        // When there is no client or the manager is not reloadable, installed stays false, so a
        // later call can try again.
        if (mc == null || !(mc.getResourceManager() instanceof ReloadableResourceManager rrm)) {
            return;
        }
        installed = true;
        rrm.registerReloadListener(new Listener());
        CytaDor.LOGGER.info("AS-Outline: invalidation des caches branchee sur le rechargement de ressources.");
    }

    public static void invalidateAll() {
        DeferredSilhouette.invalidateMeshCache();
        ChameleonColor.invalidate();
        HeldItemShapeSampler.invalidate();
        InventoryParticlesCompat.invalidate();
        ItemContour.clearCache();
        GlintTexture.invalidate();
        OutlinePipelines.buildOnce();
        TierResolver.invalidateTierCache();
        ScreenQuad.invalidate();
        FrameCamera.invalidate();
    }

    private static final class Listener implements PreparableReloadListener {
        @Override
        public CompletableFuture<Void> reload(
                SharedState sharedState,
                Executor backgroundExecutor,
                PreparationBarrier barrier,
                Executor gameExecutor) {
            // Nothing is prepared in the background; the listener waits at the barrier with null,
            // then clears the caches on the game executor during the apply phase.
            return barrier.wait(null).thenRunAsync(OutlineCaches::invalidateAll, gameExecutor);
        }

        @Override
        public String getName() {
            return "astoutline/caches";
        }
    }
}
