// Stand-in for net.minecraft.server.packs.resources.PreparableReloadListener (host class not served by any
// registry), for the astoutline build: only the members the build calls. Something that reloads with the resources:
// it prepares in the background, waits at the barrier for every other listener, then applies on the game thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {

    CompletableFuture<Void> reload(SharedState sharedState, Executor backgroundExecutor,
                                   PreparationBarrier barrier, Executor gameExecutor);

    default String getName() {
        return getClass().getSimpleName();
    }

    /** What every listener of one reload shares: the resources being reloaded. */
    final class SharedState {
        private final ResourceManager resourceManager;

        public SharedState(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceManager resourceManager() {
            return resourceManager;
        }
    }

    /** The point where a listener waits until every listener has prepared. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T preparations);
    }
}
