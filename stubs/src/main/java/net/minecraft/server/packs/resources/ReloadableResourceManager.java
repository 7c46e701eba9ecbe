// Stand-in for net.minecraft.server.packs.resources.ReloadableResourceManager (host class not served by any
// registry), for the astoutline build: only the members the build calls. Serves "assets/<namespace>/<path>" from
// the class path (the game's and every mod's jar), and runs its reload listeners when the resources reload.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.Identifier;

public class ReloadableResourceManager implements ResourceManager {

    private final ClassLoader loader;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public ReloadableResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        URL url = loader.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    /**
     * Reloads: every listener prepares on {@code background}, waits at the barrier until all have prepared, then
     * applies on {@code game}. The returned future completes when every listener is done.
     */
    public CompletableFuture<Void> reload(Executor background, Executor game) {
        PreparableReloadListener.SharedState shared = new PreparableReloadListener.SharedState(this);
        List<PreparableReloadListener> running = List.copyOf(listeners);
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        AtomicInteger waiting = new AtomicInteger(running.size());
        if (running.isEmpty()) allPrepared.complete(null);
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T preparations) {
                if (waiting.decrementAndGet() == 0) allPrepared.complete(null);
                return allPrepared.thenApply(v -> preparations);
            }
        };
        List<CompletableFuture<Void>> done = new ArrayList<>();
        for (PreparableReloadListener listener : running) {
            done.add(listener.reload(shared, background, barrier, game));
        }
        return CompletableFuture.allOf(done.toArray(new CompletableFuture<?>[0]));
    }
}
