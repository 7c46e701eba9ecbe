// Stand-in for FML's FMLClientSetupEvent (not served by any registry), for the astoutline build: the mod-bus client
// setup event; work enqueued by listeners runs on the client thread when the loader calls runEnqueuedWork().
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> results = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(task);
        results.add(done);
        return done;
    }

    /** Runs the enqueued work in order; a task that throws completes its future exceptionally. */
    public void runEnqueuedWork() {
        for (int i = 0; i < work.size(); i++) {
            try {
                work.get(i).run();
                results.get(i).complete(null);
            } catch (Throwable t) {
                results.get(i).completeExceptionally(t);
            }
        }
        work.clear();
        results.clear();
    }
}
